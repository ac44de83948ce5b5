/*
 * A JavaFX launcher that either offers to install an update or starts a separately packaged
 * application through reflection. If the unnamed arguments contain "-uuid", the application starts
 * at once; otherwise a small launch window opens along with a confirmation dialog that counts
 * down. Choosing the update lets the user pick a zip, and the entry named PATCH_FILE_NAME is
 * extracted into the working directory. Starting builds a class loader over the patch jar and then
 * the application jar, loads the application's main class, passes it the launch parameters and
 * calls its start on the FX thread with the primary stage. Hiding the primary stage calls the
 * loaded application's stop.
 */
package de.lorveria.viewer.launch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * The type parameter APP is declared but not used in the shown code.
 */
public class Main<APP> extends Application
{
	private static final String LAUNCHING = "Launching ...";
	private static final String CLOSING = "Closing ...";
	private static final String ALERT_TITLE = "SEAMAN PRO Administration";
	/**
	 * Both jar names are resolved against the working directory, because new File is given only
	 * the bare name.
	 */
	private final static String APPLICATION_FILE_NAME = "SEAMANPro_obf.jar";
	private final static String PATCH_FILE_NAME = "Patch_obf.jar";

	private Stage stage;
	private Stage primaryStage;

	/**
	 * The countdown length in seconds; patch resets timeSeconds to it before the timeline starts.
	 */
	private Integer STARTTIME = 10;
	private Integer timeSeconds = STARTTIME;
	private Alert alert = new Alert(AlertType.CONFIRMATION);
	/**
	 * Bound to the confirmation dialog's content text, so each call to setAlertContext redraws the
	 * countdown.
	 */
	private StringProperty alertContext = new SimpleStringProperty();

	private Timeline timeline;

	private ClassLoader classLoader;
	/**
	 * Set only by startTheApplication; the hiding handler calls it only once both this and
	 * theApplication are non-null.
	 */
	private Method stop;

	private Object theApplication;

	private StringProperty labelTextProperty;

	@Override
	public void start(Stage primaryStage)
	{
		this.primaryStage = primaryStage;

		try
		{
			// When the loaded application shows the primary stage, the small launch window is
			// hidden.
			primaryStage.setOnShowing(new EventHandler<WindowEvent>()
			{
				@SuppressWarnings("restriction")
				@Override
				public void handle(WindowEvent event)
				{
					if (stage != null)
						stage.hide();
				}
			});

			// Forwards the close of the primary stage to the loaded application's stop method,
			// reflectively.
			primaryStage.setOnHiding(new EventHandler<WindowEvent>()
			{
				@Override
				public void handle(WindowEvent event)
				{
					if (theApplication != null && stop != null)
						try
						{
							stop.invoke(theApplication);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
				}
			});

			// With "-uuid" among the unnamed arguments, the update prompt and launch window are
			// skipped.
			if (getParameters().getUnnamed().contains("-uuid"))
			{
				startTheLauncher();
			}
			else
			{
				final BorderPane pane = new BorderPane();
				Label label = new Label();
				labelTextProperty = label.textProperty();
				labelTextProperty.set(LAUNCHING);
				pane.setCenter(label);

				final Scene scene = new Scene(pane, 200, 100);

				stage = new Stage(StageStyle.DECORATED);
				stage.setScene(scene);
				stage.show();

				// Runs on the FX thread and blocks in showAndWait until the user answers or the
				// countdown closes the dialog.
				patch(stage);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void patch(final Stage stage)
	{
		try
		{
			// Probes whether the working directory is writable; if creating the file throws
			// IOException, the outer catch starts the application without offering an update.
			File testFile = new File("test.jar");
			testFile.createNewFile();
			testFile.delete();

			alert.setTitle(ALERT_TITLE);
			alert.setHeaderText("You own the privileges to install an update.");

			DialogPane dialogPane = alert.getDialogPane();
			Button okButton = (Button) (Object) alert.getDialogPane().lookupButton(ButtonType.OK);
			if (okButton != null)
				okButton.setText("Install update");
			Button cancelButton = (Button) (Object) alert.getDialogPane().lookupButton(ButtonType.CANCEL);
			if (cancelButton != null)
				cancelButton.setText("No, start the application.");
			// The CSS selector finds the dialog's content label so the multi-line countdown text
			// can wrap.
			Node node = dialogPane.lookup(".content.label");
			if (node != null)
			{
				((Label) node).setWrapText(true);
			}
			alert.contentTextProperty().bind(alertContext);
			setAlertContext();

			try
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						timeSeconds = STARTTIME;
						timeline = new Timeline();
						timeline.setCycleCount(Animation.INDEFINITE);
						// Each one-second tick lowers timeSeconds; starting from 10, the tenth
						// tick reaches 0, stops the timeline and closes the dialog if it is still
						// open.
						timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(1), new EventHandler()
						{
							public void handle(Event event)
							{
								timeSeconds--;
								setAlertContext();
								if (timeSeconds <= 0)
								{
									timeline.stop();
									if (alert.isShowing())
										alert.close();
								}
							}
						}));
						timeline.playFromStart();
					}
				}).start();

				// Any answer other than OK, including the dialog being closed by the countdown,
				// starts the application.
				if (alert.showAndWait().get() == ButtonType.OK)
				{
					FileChooser chooser = new FileChooser();
					chooser.getExtensionFilters().addAll(new ExtensionFilter("Patches", "*.zip"));
					File chosenFile = chooser.showOpenDialog(stage);
					if (chosenFile != null)
					{
						File copiedFile;
						ZipFile zipFile = null;
						BufferedInputStream in = null;
						BufferedOutputStream out = null;
						try
						{
							// The chosen zip is first copied into the working directory under its
							// own file name, and that copy is what gets opened.
							copiedFile = new File(chosenFile.getName());

							Files.copy(chosenFile.toPath(), copiedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

							zipFile = new ZipFile(copiedFile.getName());
							Enumeration<? extends ZipEntry> entries = zipFile.entries();
							boolean validPatch = false;
							while (entries.hasMoreElements())
							{
								final ZipEntry entry = entries.nextElement();
								// Only an entry whose name exactly matches is extracted, and it is
								// written to the working directory under that name, which is the
								// first class-path entry startTheApplication uses.
								if (PATCH_FILE_NAME.equals(entry.getName()))
								{
									validPatch = true;
									try
									{
										in = new BufferedInputStream(zipFile.getInputStream(entry));
										out = new BufferedOutputStream(new FileOutputStream(entry.getName()));

										byte[] buffer = new byte[8192];
										int count;
										while ((count = in.read(buffer)) != -1)
										{
											out.write(buffer, 0, count);
										}
									}
									catch (IOException ex)
									{
										ex.printStackTrace();
										// Rethrown so that the outer IOException handler shows the
										// zip error dialog.
										throw ex;
									}
									finally
									{
										try
										{
											if (in != null)
											{
												in.close();
											}
											if (out != null)
											{
												out.close();
											}
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}

									Alert alert = new Alert(AlertType.INFORMATION);
									alert.setTitle(ALERT_TITLE);
									alert.setHeaderText("Installing a patch file");
									alert.setContentText("Patch file successfully installed.");
									alert.showAndWait();
								}
							}
							// The copied zip is deleted only when no matching entry was found;
							// after a successful install it is left in place.
							if (!validPatch)
							{
								Alert alert = new Alert(AlertType.ERROR);
								alert.setTitle(ALERT_TITLE);
								alert.setHeaderText("Installing a patch file");
								alert.setContentText("The choosen file is no valid patch file. \n"
										+ "Please try again with the right patch file.");
								alert.showAndWait();
								copiedFile.delete();
							}
						}
						catch (IOException e)
						{
							Alert alert = new Alert(AlertType.ERROR);
							alert.setTitle(ALERT_TITLE);
							alert.setHeaderText("Installing a patch file");
							alert.setContentText("Zip file error : \n" + e.getMessage());
							alert.showAndWait();
						}
						finally
						{
							if (zipFile != null)
							{
								zipFile.close();
							}
							// After an install attempt, successful or not, the launch window
							// closes and the application is not started.
							labelTextProperty.set(CLOSING);
							stage.close();
						}
						return;
					}
					else
					{
						// Cancelling the file chooser closes the launcher without starting the
						// application.
						labelTextProperty.set(CLOSING);
						stage.close();
						return;
					}
				}
				else
				{
					startTheLauncher();
					return;
				}
			}
			catch (Exception e)
			{
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle(ALERT_TITLE);
				alert.setHeaderText("Installing a patch file");
				alert.setContentText("Unexpected error: \n" + e.getMessage());
				alert.showAndWait();
			}

			labelTextProperty.set(CLOSING);
			stage.close();
		}
		catch (IOException e)
		{
			// File can not be written --> start application
			startTheLauncher();
		}
	}

	/**
	 * Runs on a separate thread because startTheApplication blocks on startTask.get, which would
	 * deadlock on the FX thread; errors are reported through runLater.
	 */
	private void startTheLauncher()
	{
		Task<?> task = new Task<Object>()
		{
			@Override
			protected Object call() throws Exception
			{
				try
				{
					startTheApplication();
				}
				catch (final Exception e)
				{
					e.printStackTrace();
					Platform.runLater(new Runnable()
					{
						@Override
						public void run()
						{
							Alert alert = new Alert(AlertType.ERROR);
							alert.setTitle(ALERT_TITLE);
							alert.setHeaderText("Starting the application");
							alert.setContentText("Application could not be started: \n" + e.getMessage());
							alert.showAndWait();
						}
					});
				}
				return null;
			}
		};
		new Thread(task).start();
	}

	private void startTheApplication()
			throws ClassNotFoundException, InstantiationException, IllegalAccessException, Exception
	{
		// get and replace patched classes
		List<URL> classPathToLoad = new ArrayList<URL>();
		// URLClassLoader searches its URLs in order after asking its parent, so a class present in
		// both jars is taken from the patch jar.
		classPathToLoad.add(new File(PATCH_FILE_NAME).toURI().toURL());
		classPathToLoad.add(new File(APPLICATION_FILE_NAME).toURI().toURL());

		classLoader = new URLClassLoader(classPathToLoad.toArray(new URL[classPathToLoad.size()]));

		// set ClassLoader
		Thread.currentThread().setContextClassLoader(classLoader);
		// FXML loaded by the application resolves its controllers and resources through the same
		// class loader.
		FXMLLoader.setDefaultClassLoader(classLoader);

		// load Patch class
		@SuppressWarnings("unused")
		Class<?> patchClass = classLoader.loadClass("de.lorveria.viewer.application.patch.Patch");

		// get MAIN class
		Class<?> applicationClass = classLoader.loadClass("de.lorveria.viewer.application.Main");

		// instance of MAIN
		theApplication = applicationClass.newInstance();

		// methods of MAIN
		final Method startMethod = applicationClass.getMethod("start", Stage.class);
		stop = applicationClass.getMethod("stop");

		// passing parameters
		Method setParameter = applicationClass.getMethod("setParameters", new Class<?>[]
		{ Map.class, List.class, List.class });
		// The loaded class must offer setParameters(Map, List, List); it receives the named,
		// unnamed and raw launch arguments.
		setParameter.invoke(theApplication, getParameters().getNamed(), getParameters().getUnnamed(),
				getParameters().getRaw());

		Task<Object> startTask = new Task<Object>()
		{
			@Override
			protected Object call() throws Exception
			{
				try
				{
					startMethod.invoke(theApplication, primaryStage);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return null;
			}
		};
		// The start method has to run on the FX thread; get blocks the background thread until it
		// returns, and because exceptions are only printed inside call, get completes normally.
		Platform.runLater(startTask);
		startTask.get();
	}

	private void setAlertContext()
	{
		// With timeSeconds at 7 the text reads "... starts automatically in 7 seconds."
		alertContext.set("Do you want to install an update now? \n" + "\nOtherwise application starts automatically in "
				+ timeSeconds.toString() + " seconds.\n ");
	}

	public static void main(String[] args)
	{
		// launch creates an instance of this class and calls start on the FX application thread.
		launch(args);
	}
}
