/*
 * Prints a snapshot of a composite as one page. It asks the user for a printer, copies the
 * composite's pixels into an image, and draws that image scaled to the printer's resolution. Setup
 * runs on the calling thread; the page is drawn on a daemon thread that then ends the job and
 * disposes the image and the printer. Any failure during setup is logged rather than thrown.
 */
package com.calsavan.util.swt;

import com.calsavan.spin.api.common.Log;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/** Initiates a system print request for the image of a composite */
public class PrintComposite {
	PrinterData printerData;
	Printer printer;
	Image image;
	int scaleFactor;
	
	public void print(Composite composite, String jobName) {
		Log.dev("Print", "Attempting print");
		try {
			Shell shell = composite.getShell();
			PrintDialog printDialog = new PrintDialog(shell, SWT.NONE);
			printerData = printDialog.open();
			// A null result means the dialog was cancelled or gave no printer, so nothing is
			// printed.
			if (printerData == null) {
				System.out.println("Warning: No default printer.");
				return;
			}
			printer = new Printer(printerData);
			
			if (printer.startJob(jobName)) {
				Log.dev("Print", "Started Print job");

				// computeTrim on an empty area gives the unprintable offset, so adding it measures
				// the margins from the paper edge rather than from the printable area.
				Rectangle trim = printer.computeTrim(0, 0, 0, 0);
				Point dpi = printer.getDPI();
				int leftMargin = dpi.x + trim.x; // one inch from left side of paper
				int topMargin = dpi.y / 2 + trim.y; // one-half inch from top edge of paper

				// copy the composite's contents into an image
				Point size = composite.getSize();
				image = new Image(composite.getDisplay(), size.x, size.y);
				GC gc = new GC(composite);
				gc.copyArea(image, 0, 0);
				gc.dispose();

				// The pixels are taken out as ImageData because an Image belongs to the device
				// that created it, so the screen image is disposed and rebuilt on the printer.
				final ImageData imageData = image.getImageData();
				image.dispose();
				final Image printImage =
					new Image(printer, imageData);
				Point displayDPI = composite.getDisplay().getDPI();
				// This divides the two horizontal DPIs as integers: a 600 DPI printer and a 96 DPI
				// screen give 6, not 6.25.
				scaleFactor = dpi.x / displayDPI.x;

				Thread printingThread = new Thread("Print Composite") {
					public void run() {
						GC gc = new GC(printer);
						if (printer.startPage()) {
							gc.drawImage(
								printImage,
								0,
								0,
								imageData.width,
								imageData.height,
								leftMargin,
								topMargin,
								scaleFactor * imageData.width,
								scaleFactor * imageData.height);
							printer.endPage();
						}
						gc.dispose();
						printImage.dispose(); // Only dispose after endPage
						printer.endJob();
						printer.dispose();
					}
				};
				// As a daemon, the printing thread does not keep the JVM alive on exit.
				printingThread.setDaemon(true);
				printingThread.start();
			}
		}
		catch (Throwable x) {
			Log.err("PrintImage", x);
		}
	}
}
