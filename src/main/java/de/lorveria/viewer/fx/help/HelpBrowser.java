/*
 * The page address is kept in url and chosen either from a product and language resource name or
 * from a temporary file. open() loads that address with an optional anchor and then shows the
 * window. Each show() closes the previous stage and builds a new one around the same scene. Static
 * position listeners record where the window was, and the Next and Previous buttons follow the
 * WebEngine history index.
 */
package de.lorveria.viewer.fx.help;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.io.FileStorage;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

/**
 * Singleton help window around a WebView. Call set() before the first getInstance(), because the
 * constructor needs the bundle and the styles.
 */
public class HelpBrowser extends Region {
	/**
	 * Created lazily by getInstance and kept for the whole program.
	 */
	static HelpBrowser theInstance = null;

	@FXML private WebView webView;
	@FXML private VBox vBox;
    @FXML private Button previous;
    @FXML private Button next;

	private Stage helpStage;

	private WebEngine webEngine;
	private WebHistory history;
	/**
	 * Last non-negative position of the help stage. It is reused when the next stage is placed.
	 */
	private Double xPos = null, yPos = null;
	private Scene scene;
	private URL url;
	private static ResourceBundle bundle;
	private static URL styles;
	/**
	 * Static, and reassigned on each construction; getInstance() makes only one instance.
	 */
	private static ChangeListener xPosListener, yPosListener;

	private HelpBrowser( ResourceBundle bundle, URL styles) {
		getStylesheets().add(styles.toExternalForm());
		
		FXMLLoader fxmlLoader = new FXMLLoader();
		fxmlLoader.setResources(bundle);
		fxmlLoader.setController(this);
		fxmlLoader.setLocation(getClass().getResource("HelpBrowser.fxml"));

		try {
			// The loaded root replaces the injected VBox and becomes the scene root below.
			vBox = fxmlLoader.load();
			
			webEngine = this.webView.getEngine();
			history = webEngine.getHistory();
			// Keeps the buttons matched to the history position. With 3 entries, index 2 disables
			// Next and enables Previous, and index 0 disables Previous. An index of -1 disables
			// both.
			history.currentIndexProperty().addListener(new ChangeListener() {
				@Override
				public void changed(ObservableValue observable, Object oldValue, Object newValue) {
					int index = ((Integer)newValue).intValue();
					next.setDisable(index == -1 || index >= history.getEntries().size()-1);
					previous.setDisable(index <= 0 );
				}
			});
			// No page has been loaded yet, so neither direction is possible at start.
			previous.setDisable(true);
			next.setDisable(true);
			
			// Built once and reused by every stage that show() creates.
			scene  = new Scene(vBox, 750, 500, Color.web("#666970"));
			scene.getStylesheets().add(styles.toExternalForm());
		    xPosListener = new ChangeListener<Double>() {
				
				@Override
				public void changed(ObservableValue observable, Double oldValue, Double newValue) {
					// Negative values are ignored and the last non-negative value is kept.
					if( newValue >=0 )
						xPos = new Double(newValue);
				}
			};
		    yPosListener = new ChangeListener<Double>() {
				
				@Override
				public void changed(ObservableValue observable, Double oldValue, Double newValue) {
					if( newValue >=0 )
						yPos = new Double(newValue);
				}
			};
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void set(ResourceBundle bundle, URL styles) {
		HelpBrowser.bundle = bundle;
		HelpBrowser.styles = styles;
	}

	/**
	 * Get the singleton on demand
	 */
	public static HelpBrowser getInstance() {
		// Builds the name "<product>_help_<language>.html". For example, product MP_WW with an
		// English bundle gives "MP_WW_help_en.html". set() must have supplied the bundle before
		// this runs.
		if (theInstance == null) {
			theInstance = new HelpBrowser(bundle, styles);
			StringBuffer buf = new StringBuffer();
			buf.append(AppSettings.getInstance().getProduct());
			buf.append("_");
			buf.append("help");
			buf.append("_");
			buf.append(bundle.getLocale().getLanguage());
			buf.append(".");
			buf.append("html");
			theInstance.setURL(buf.toString());
		}
		return theInstance;
	}

	public void setURL(String name) {
		// Resolved relative to this class's package. If no resource is found, url becomes null and
		// open() only shows the window.
		url = this.getClass().getResource(name);
	}
	
	public void setContent(final String contents ) {
    	File tmpFile;
		try {
			// The text is written to a temp file, deleted when the JVM exits, and url points to
			// it. Nothing is loaded until open() is called.
			tmpFile = File.createTempFile("help", ".html");
			tmpFile.deleteOnExit();
	    	FileStorage fileIO = new FileStorage();
			fileIO.writeFile( tmpFile.getPath(), contents, "temp. help file" );
			url = tmpFile.toURI().toURL();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Show the help window
	 */
	public void show() {
		// The listeners are detached and the old stage closed before a new one takes the shared
		// scene, so at most one help window stays open.
		if(helpStage!=null){
			helpStage.xProperty().removeListener(xPosListener);
			helpStage.yProperty().removeListener(yPosListener);
			helpStage.close();
		}
		helpStage = new Stage();
		helpStage.xProperty().addListener(xPosListener);
		helpStage.yProperty().addListener(yPosListener);
		// Restores the last recorded position, but only once both coordinates are known.
		if(xPos != null && yPos != null) {
			helpStage.setX(theInstance.xPos);
			helpStage.setY(theInstance.yPos);
		}
		helpStage.setScene(theInstance.scene);
		helpStage.show();
		helpStage.toFront();
	}
	
	public void open(final String key) {
		// No page was found, so the window shows whatever the engine last loaded.
		if( url == null ) {
			show();
			return;
		}
		if( key != null ) {
			// The key is used as the page anchor. A null key gives a bare "#", which loads the
			// page top.
			webEngine.load(url.toExternalForm() + "#" + key);
		}
		else {
			webEngine.load(url.toExternalForm() + "#");
		}
		show();		
	}

    @FXML
    void onNext(ActionEvent event) {
    	// One step forward in history. The index listener disables this button at the last entry.
    	history.go(1);
    }

    @FXML
    void onPrevious(ActionEvent event) {
    	// One step back. Previous is disabled at index 0, so this stays in range.
    	history.go(-1);
    }
}
