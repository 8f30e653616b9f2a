/*
 * Prints a node scaled to fit the page width of the printer the user picks, in portrait with the
 * smallest hardware margins.
 */
package ch.evvero.pm.anamorphit;

import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.transform.Scale;
import javafx.stage.Window;

public class Printing {

  public void printImage(Node n, Window owner) throws PrintingException {

    // Create the PrinterJob
    PrinterJob job = PrinterJob.createPrinterJob();
    // Null means no printer is available.
    if (job == null)
      throw new PrintingException("Printer Problem");

    // Cancel in the print dialog ends quietly.
    if (!job.showPrintDialog(owner))
      return;

    Printer printer = job.getPrinter();
    PageLayout pageLayout = printer.createPageLayout(
            job.getJobSettings().getPageLayout().getPaper(),
            PageOrientation.PORTRAIT,
            Printer.MarginType.HARDWARE_MINIMUM);

    // Scale the node uniformly to fit the printable width
    double scale = pageLayout.getPrintableWidth() / n.getBoundsInParent().getWidth();

    n.getTransforms().add(new Scale(scale, scale));
    // Print the node
    boolean printed = job.printPage(pageLayout, n);

    if(printed) {
      job.endJob();
    }

  }

}
