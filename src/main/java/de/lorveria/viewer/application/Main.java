/*
 * Starts the JavaFX viewer. start() reads the launcher's named and unnamed parameters unless
 * setParameters supplied them first. When "-uuid" is among the unnamed arguments, it runs an
 * IdentifiedControl exit and ends the JVM; otherwise it builds an ApplicationController and starts
 * it on the primary stage with the "script" and "css" values. Close requests on the window come
 * back to handle(), which keeps the window open when the controller's close() returns false, and
 * stop() calls the controller's exit().
 */
package de.lorveria.viewer.application;

import de.lorveria.viewer.control.IdentifiedControl;

import java.util.List;
import java.util.Map;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class Main extends Application implements EventHandler<WindowEvent> {
	private static final String LOGFILE_NAME = "SeamanPro.log";
	private static final String PRODUCT_DIR = "SeamanPro";
	private ApplicationController controller;
	private Map<String, String> namedParameters;
	private List<String> unNamedParameters;
	private List<String> rawParameters;
	
	@Override
	public void start(Stage aPrimaryStage) {
		try
		{
		try
		{
			aPrimaryStage.setOnCloseRequest(this);

			// Parameters given through setParameters win; the launcher's are read only when none
			// were set.
			if (namedParameters == null)
			{
				if (getParameters() != null)
				{
					namedParameters = getParameters().getNamed();
					unNamedParameters = getParameters().getUnnamed();
					rawParameters = getParameters().getRaw();
				}
			}

			String script = null;
			String css = null;
			if (namedParameters != null)
			{
				// JavaFX fills the named map from arguments of the form --script=value, so a
				// missing key leaves script or css null.
				script = namedParameters.get("script");
				css = namedParameters.get("css");
			}

			if (unNamedParameters.contains("-uuid"))
			{
				new IdentifiedControl(LOGFILE_NAME, PRODUCT_DIR).exit();
				System.exit(0);
			}
			else 
			{
				controller = new ApplicationController(LOGFILE_NAME, PRODUCT_DIR);
				controller.start(aPrimaryStage, script, css);
			}

		} catch (Exception e)
		{
			e.printStackTrace();
			Platform.exit();
		}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void stop() {
		if (controller != null)
		{
			controller.exit();
		}
	}
	@Override
	public void handle(WindowEvent aE) {
		if (aE.getEventType() == WindowEvent.WINDOW_CLOSE_REQUEST)
		{
			if (controller != null)
			{
				if (!controller.close())
				{
					aE.consume();
				}
			}
		}
	}
	
	public static void main(String[] aArgs) {
		launch(aArgs);
	}

	public void setParameters(Map<String, String> aNamedParams, List<String> aUnNamedParams, List<String> aRawParams)
	{
		namedParameters = aNamedParams;
		unNamedParameters = aUnNamedParams;
		rawParameters = aRawParams;
	}
}
