/**
 * Declares the module's JavaFX, Swing-bridge and desktop dependencies and its exported package.
 */
module ch.evvero.pm.anamorphit {
    // Transitive, so any module reading this one also reads javafx.controls.
    requires transitive javafx.controls;
    requires java.desktop;
    requires javafx.graphics;
    requires javafx.base;
    requires javafx.swing;

    exports ch.evvero.pm.anamorphit;
}
