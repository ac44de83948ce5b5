/*
 * Builds a dialog for setting up a subscription request. The request is either a single one or a
 * recurring one (once a day, twice a day, every two days), with a duration, a local send hour and
 * a delivery route. The constructor prepares the buttons, the route entries and an FXML loader
 * that uses this object as its controller. load must run next: it fills the injected controls,
 * restores the last saved request from disk and sizes the window. The radio-button handlers keep
 * dependent controls enabled or disabled, and getRequest validates the input and writes it, with
 * the hour converted to UTC, into the request object given to the constructor.
 */
package de.lorveria.viewer.dlg;

import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.io.FileStorage;
import de.lorveria.viewer.common.io.TimeZoneFormatter;
import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.control.ViewerController;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;
import de.lorveria.viewer.fx.components.dlg.BaseDialog;
import de.lorveria.viewer.fx.components.dlg.RequestDialog;
import de.lorveria.viewer.fx.model.ConsumptionProfile;
import de.lorveria.viewer.fx.model.SpeedProfile;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class SubscriptionDlg extends BaseDialog implements RequestDialog
{
	/**
	 * Keys of the request JSON, used both when restoring the last saved request and when filling
	 * the outgoing one.
	 */
	private static final String SEND_TIME = "sendTime";
	private static final String DURATION = "duration";
	private static final String REQUEST_TYPE = "requestType";
	private static final String TO = "to";
	private static final String TO_DEFAULT = "toDefault";
	
	@FXML
	private RadioButton rbSingle;
	@FXML
	private RadioButton rbSingleViaEmail;
	
	@FXML 
	private RadioButton rbOnce;
	@FXML 
	private RadioButton rbTwice;
	@FXML
	private RadioButton rbEveryTwoDays;
	@FXML 
	private TextField days;
	@FXML
	private TextField to;
	@FXML
	private Label nextLabel;
	@FXML
	private Label daysLabel;
	@FXML
	private Label email;
	@FXML
	private CheckBox cbEntireLicense;
	@FXML
	private ComboBox<Double> comboRequestTime;
	@FXML
	private ComboBox<RequestEnum> comboVia;
	@FXML
	private Button emailButton;
	
	/**
	 * Passed with the submit button text to bindButtonDisableProperty in load.
	 */
	private BooleanProperty submitDisabledProperty = new SimpleBooleanProperty(false);
	
	/**
	 * Request object supplied by the caller; getRequest writes the user's choices into this same
	 * instance and returns it.
	 */
	private JsonObject request;
	private JsonObject emailSettings;
	private ViewerController controllerUtil;
	private ObservableList<SpeedProfile> speedProfilesList;
	private ObservableList<ConsumptionProfile> consumptionProfilesList;
	private boolean singleAllowed;
	private FXMLLoader loader;
	private boolean withSkyPM;
	private String submitButtonText;
	private DecimalFormat df;
	/**
	 * Hour labels for the time combo: 24 entries for most schedules, 12 for twice a day; the
	 * selected index is the local hour.
	 */
	private ObservableList requestTimesOptions;
	private ObservableList requestTimesTwiceOptions;
	private SimpleDateFormat sdf;
	
	/**
	 * Email settings are fetched once here, so later label updates read this object. Each route
	 * entry carries its RequestVia ordinal, so load and getVia match entries to the enum
	 * regardless of their position in the combo.
	 */
	public SubscriptionDlg(final ResourceBundle bundle, final SimpleDateFormat sdf, final URL stylesheet, final Image icon,
						   final Image msgIcon, final boolean withSkyPM, Stage stage, final JsonObject request,
						   final ViewerController controllerUtil, final ObservableList<SpeedProfile> speedProfilesList, 
						   final ObservableList<ConsumptionProfile> consumptionProfilesList, final boolean singleAllowed)
	{
		super(stage, bundle, stylesheet, icon, msgIcon);
		
		this.sdf = sdf;
		this.withSkyPM = withSkyPM;
		this.stage = stage;
		this.request = request;
		this.emailSettings = controllerUtil.getEmailSettings();
		this.controllerUtil = controllerUtil;
		this.speedProfilesList = speedProfilesList;
		this.consumptionProfilesList = consumptionProfilesList;
		this.singleAllowed = singleAllowed;
		
		// Locale-aware number format with pattern #0, i.e. whole numbers without decimals.
		this.df = (DecimalFormat) DecimalFormat.getNumberInstance(bundle.getLocale());
		
		df.applyPattern("#0");
		
		submitButtonText = bundle.getString("button.submit");
		
		final ButtonType submitButtonType = new ButtonType(submitButtonText, ButtonBar.ButtonData.OK_DONE);
		final ButtonType cancelButtonType = new ButtonType(bundle.getString("button.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
		
		getDialogPane().getButtonTypes().addAll(submitButtonType, cancelButtonType);
		
		this.setTitle(bundle.getString("dlg.wod.title"));
		this.setHeaderText(bundle.getString("dlg.subscription.header"));
		this.setHelp(bundle.getString("dlg.wod.help"));
	
		viaInternet = new RequestEnum(RequestVia.INTERNET.ordinal(), bundle.getString("dlg.wod.cb.requestVia.internet"));
		viaSkyPm    = new RequestEnum(RequestVia.SKYPM.ordinal(), bundle.getString("dlg.wod.cb.requestVia.skypm"));
		viaEmail    = new RequestEnum(RequestVia.EMAIL.ordinal(), bundle.getString("dlg.wod.cb.requestVia.email"));
		viaFile     = new RequestEnum(RequestVia.FILE.ordinal(), bundle.getString("dlg.wod.cb.requestVia.file"));
				
		loader = new FXMLLoader();
       	loader.setResources(bundle);
       	// The dialog itself is the FXML controller, so loading injects the @FXML fields and wires
       	// the action methods below.
       	loader.setController(this);
       	loader.setLocation(getClass().getResource("SubscriptionDlg.fxml"));	
	}

	@Override
	public void load(final Stage stage, final File path, final String hpSeparator, final RequestVia via, final String defaultEmail) throws Exception 
	{		
		// Must happen before any control is touched; until here the @FXML fields are unset.
		final VBox content = loader.load();
		
		final ScrollPane scrollPane = new ScrollPane();
		
		VBox.setVgrow(scrollPane, Priority.ALWAYS);
		
		getDialogPane().setContent(scrollPane);
		
		scrollPane.setContent(content);
		
		if (singleAllowed)
			rbSingle.setSelected(true);
		else
		{
			// Without single requests, both single options are removed, the layout shrinks by 60
			// to drop their space, and once a day becomes the default.
			content.getChildren().remove(rbSingle);
			content.getChildren().remove(rbSingleViaEmail);
			content.setPrefHeight(content.getPrefHeight() - 60);
			
			rbOnce.setSelected(true);
		}
	
		// Syncs the enabled states with the initial radio selection.
		actionChangeRequestType();
				
		final List<String> requestTimes = new ArrayList<>();
		final List<String> requestTimesTwice = new ArrayList<>();
		final String zoneLabel = new TimeZoneFormatter(sdf).getZoneLabel();
		
		// Labels run 00 to 23 with the zone label appended; the twice-a-day list stops at 11,
		// matching the fold below 12 in getRequest.
		for (int i = 0; i < 24; i++)
			requestTimes.add(String.format("%02d " + zoneLabel, i));
		
		for (int i = 0; i < 12; i++)
			requestTimesTwice.add(String.format("%02d " + zoneLabel, i));
	
		requestTimesOptions = FXCollections.observableArrayList(requestTimes);
		requestTimesTwiceOptions = FXCollections.observableArrayList(requestTimesTwice);

		comboRequestTime.setItems(requestTimesOptions);
		comboRequestTime.getSelectionModel().select(0);
		
		// The email settings button and label are usable only while the email route is chosen.
		comboVia.getSelectionModel().selectedItemProperty().addListener((observableValue, oldTV, newTV) ->
		{		
			emailButton.setDisable((newTV != viaEmail));
			email.setDisable((newTV != viaEmail));			
		});
		
		// The SkyPM route is offered only when withSkyPM is set, so combo positions can differ
		// from enum ordinals.
		List<RequestEnum> viaRequests = new ArrayList<>();
		
		viaRequests.add(viaInternet);
		if (withSkyPM)
			viaRequests.add(viaSkyPm);
		viaRequests.add(viaEmail);
		viaRequests.add(viaFile);
		
		if (defaultEmail != null)
			to.textProperty().set(defaultEmail);
		
		ObservableList<RequestEnum> ovs = FXCollections.observableArrayList(viaRequests);

		comboVia.setItems(ovs);
		
		// Entries are matched by enum ordinal. If the given route is not offered (SKYPM without
		// withSkyPM), the first entry is selected.
		if (via != null)
		{
			for (RequestEnum re : viaRequests)
				if (re.getIdx() == via.ordinal())
				{
					comboVia.getSelectionModel().select(re);
					break;
				}				
			if (comboVia.getSelectionModel().isEmpty())
				comboVia.getSelectionModel().select(0);
		}
		else
			comboVia.getSelectionModel().select(0);
		
		// With no email settings the email label keeps its FXML text.
		if (emailSettings != null)
			updateEmailData();
		
		bindButtonDisableProperty(submitButtonText, submitDisabledProperty);		
		
		if (!AppSettings.getInstance().isMultiPoint())
		{
			Tooltip tip = new Tooltip(bundle.getString("tooltip.wod.sendTo"));
			to.setTooltip(tip);
		}
		
		// Runs after both hour lists and the route combo exist, because restoring selects an hour
		// index and may switch the time list.
		applyLastRequest(path, hpSeparator);
		
		// Done after restoring, so a stored entire-license duration is cleared again in
		// single-point mode.
		if (!AppSettings.getInstance().isMultiPoint())
		{
			cbEntireLicense.setSelected(false);
			cbEntireLicense.setVisible(false);
		}

		// The content's preferred height, already reduced if the single options were removed, goes
		// with the constant 154 to the base class.
		setPrefHeight(stage, scrollPane, content.getPrefHeight(), 154);
	}

	private void updateEmailData() 
	{
		// Shown as "user / host"; the casts require both values to be strings.
		email.setText((String) emailSettings.getValue("user") + " / " + (String) emailSettings.getValue("smtp.host"));
	}

	@FXML
	void actionEmailSettings()
	{
		// Delegates to the controller with both profile lists and the stage, then re-renders the
		// label from the emailSettings object fetched in the constructor.
		controllerUtil.setProfiles(speedProfilesList, consumptionProfilesList, stage);

		updateEmailData();
	}

	@FXML
	void actionChangeDays()
	{
		// Entire license means no day count, so the day field and its labels are disabled while it
		// is ticked.
		days.setDisable(cbEntireLicense.isSelected());
		daysLabel.setDisable(cbEntireLicense.isSelected());
		nextLabel.setDisable(cbEntireLicense.isSelected());
	}
	
	@FXML 
	void actionChangeRequestType()
	{
		// Both single options switch off every scheduling control; the recurring options turn them
		// back on.
		if (isSingleRequest())
		{
			days.setDisable(true);
			comboRequestTime.setDisable(true);
			daysLabel.setDisable(true);
			nextLabel.setDisable(true);		
			cbEntireLicense.setDisable(true);			
		}
		else
		{
			days.setDisable(false);
			comboRequestTime.setDisable(false);
			
			// Twice a day offers only hours 0 to 11.
			if (rbTwice.isSelected())
				comboRequestTime.setItems(requestTimesTwiceOptions);
			else
				comboRequestTime.setItems(requestTimesOptions);
			
			daysLabel.setDisable(false);
			nextLabel.setDisable(false);		
			cbEntireLicense.setDisable(false);
		}
		
		// Only the plain single option fixes the route (getVia then returns INTERNET);
		// single-via-email still lets the user pick one.
		comboVia.setDisable(rbSingle.isSelected());
		
		// The recipient field is enabled for every choice except the plain single option, matching
		// isDeliveryViaEmail.
		to.setDisable(!isDeliveryViaEmail());
	}
	
	private void applyLastRequest(File path, String hpSeparator)
	{
		final String fileSuffix  = bundle.getString("request.file.suffix");
		
		String name = null;
		
		// The catalog message type reads a different file name than the other types; msgType must
		// be an Integer here.
		if (((Integer) request.getValue("msgType")) == Request_Msg_Type.CATALOG_FILE.ordinal())
			name = bundle.getString("request.catalog.filename");
		else
			name = bundle.getString("request.wod.filename");	
		
		// Built as directory + separator + name + "." + suffix; if no such file exists, the
		// defaults set in load stay.
		final File file = new File(path + hpSeparator + name + "." + fileSuffix);
		
		if (file.exists())
			try
			{		
				final String text = new FileStorage().readFile(file.getPath(), "reading last request");
				final JsonObject request = new JsonObject(text);
				
				// Numbers parsed from the file come back as Double, hence the casts; a missing
				// requestType throws and lands in the catch below.
				final Double requestType = (Double) request.getValue(REQUEST_TYPE);
				
				// A stored single request is split by whether it has a recipient: without TO it is
				// the plain single option, with TO it is single-via-email.
				rbSingle.setSelected((requestType.intValue() == Request_Msg_WOD_Type.WOD_SINGLE.ordinal()) && (request.getValue(TO) == null));
				rbSingleViaEmail.setSelected((requestType.intValue() == Request_Msg_WOD_Type.WOD_SINGLE.ordinal()) && (request.getValue(TO) != null));
				
				rbOnce.setSelected(requestType.intValue() == Request_Msg_WOD_Type.WOD_ONCE_A_DAY.ordinal());
				rbTwice.setSelected(requestType.intValue() == Request_Msg_WOD_Type.WOD_TWICE_A_DAY.ordinal());
				rbEveryTwoDays.setSelected(requestType.intValue() == Request_Msg_WOD_Type.WOD_TWO_DAYS.ordinal());
				
				// Called before restoring the hour so the combo already shows the 12- or 24-hour
				// list.
				actionChangeRequestType();
				
				Object intO = request.getValue(DURATION);
				
				if (intO != null)
				{
					Integer days = ((Double) intO).intValue();
					
					// -1 marks the entire license, mirroring getRequest.
					if (days.intValue() == -1)
						cbEntireLicense.setSelected(true);
					else
						this.days.setText(days.toString());
				}
				
				intO = request.getValue(SEND_TIME);
				
				if (intO != null)
				{
					// stored send time is in UTC hours, shown as local hour
					Double timeAdr = (Double) intO;
					
					// The raw offset is truncated to whole hours by integer division (a +5:30 zone
					// adds 5) and excludes daylight saving. Example: stored 22 with +2 gives 24,
					// which wraps to 0; stored 14 under twice a day with offset 0 becomes 2.
					timeAdr += (double) (sdf.getTimeZone().getRawOffset() / 3600000); 
					
					if (timeAdr < 0)
						timeAdr += 24;
					
					if (timeAdr > 23)
						timeAdr -= 24;
					
					if ((timeAdr > 11) && rbTwice.isSelected())
						timeAdr -= 12;
					
					comboRequestTime.getSelectionModel().select(timeAdr.intValue());
				}
				
				// TO wins over TO_DEFAULT; either one overrides the default email set in load.
				Object strO = request.getValue(TO);

				if (strO != null)
				{
					final String to = (String) strO;
					
					this.to.setText(to);
				}
				else
				{
					strO = request.getValue(TO_DEFAULT);

					if (strO != null)
					{
						final String to = (String) strO;
						
						this.to.setText(to);
					}
				}
			}
			catch (Exception ex)
			{
				// Any parse or cast failure only logs a warning; controls set before the failure
				// keep their restored values.
				LogDispatcher.getInstance().log("Reading last wod request: " + ex.getMessage(), LogDispatcher.LogLevel.WARNING);
			}
		
	}

	@Override
	public RequestVia getVia() 
	{
		// The plain single option ignores the combo and always uses the internet route.
		if (rbSingle.isSelected())
			return RequestVia.INTERNET;
		
		// Maps the entry back through its stored ordinal; returns null only if no enum constant
		// has that ordinal.
		int idx = comboVia.getSelectionModel().getSelectedItem().getIdx();
	
		for (RequestVia nextVia : RequestVia.values())
			if (idx == nextVia.ordinal())
			{
				return nextVia;
			}
		
		return null;
	}

	@Override
	public JsonObject getRequest() 
	{		
		boolean error = false;
							
		// The day count is checked only for recurring requests without entire license; the
		// short-circuit skips the integer check once the field is found empty.
		if (!isSingleRequest() && !cbEntireLicense.isSelected())
		{
			error = !checkInput(days, CheckMode.NOT_EMPTY) || error;
			error = error || !checkInput(days, CheckMode.IS_INTEGER);
		}

		if (isDeliveryViaEmail())
		{
			// Unlike the day checks, both recipient checks always run.
			error = !checkInput(to, CheckMode.NOT_EMPTY) || error;
			error = !checkInput(to, CheckMode.IS_VALID_EMAIL_ADR) || error;
		}
		
		if (!error)
		{
			// Product class, variant ordinal and version from the app settings go into every
			// accepted request.
			request.putValue("productClass", AppSettings.getInstance().getProductKind());
			request.putValue("productVariant", AppSettings.getInstance().getProduct().ordinal());
			request.putValue("productVersion", AppSettings.getInstance().getVersion());
			
			if (isSingleRequest())
				request.putValue(REQUEST_TYPE, new Integer(Request_Msg_WOD_Type.WOD_SINGLE.ordinal()));
			else
			{
				if (rbOnce.isSelected())
					request.putValue(REQUEST_TYPE, new Integer(Request_Msg_WOD_Type.WOD_ONCE_A_DAY.ordinal()));
				else if (rbTwice.isSelected())
					request.putValue(REQUEST_TYPE, new Integer(Request_Msg_WOD_Type.WOD_TWICE_A_DAY.ordinal()));
				else
					request.putValue(REQUEST_TYPE, new Integer(Request_Msg_WOD_Type.WOD_TWO_DAYS.ordinal()));
			}
			
			if (!isSingleRequest())
			{
				// -1 stands for the entire license; otherwise the day text, already checked as an
				// integer above, is parsed.
				if (cbEntireLicense.isSelected())
					request.putValue(DURATION, new Double(-1));
				else
					request.putValue(DURATION, new Double(days.getText()));
								
				/*
				 * convert the selected local hour to UTC hours;
				 * for twice a day the hour is kept below 12
				 */

				Double timeAdr = new Double(comboRequestTime.getSelectionModel().getSelectedIndex());
				
				// Example: local hour 8 with a +2 offset becomes 6; local hour 1 becomes -1, wraps
				// to 23, and under twice a day is folded to 11.
				timeAdr -= (double) (sdf.getTimeZone().getRawOffset() / 3600000);
				
				if (timeAdr < 0)
					timeAdr += 24;
				
				if (timeAdr > 23)
					timeAdr -= 24;
				
				if ((timeAdr > 11) && rbTwice.isSelected())
					timeAdr -= 12;
								
				request.putValue(SEND_TIME, timeAdr);
			}
			
			// TO is set only for email delivery; TO_DEFAULT always stores the field text, so the
			// next load can prefill it.
			if (isDeliveryViaEmail())
				request.putValue(TO, to.getText());
			
			request.putValue(TO_DEFAULT, to.getText());
			
			return request;
		}
		else
		{
			// On invalid input an error alert is shown and null is returned, with the request
			// object left untouched.
			AlertDlg adlg = new AlertDlg(Alert.AlertType.ERROR, bundle, stylesheets, icon, bundle.getString("dlg.subscription.title"), 
					   bundle.getString("dlg.subscription.alert.header"), bundle.getString("dlg.subscription.alert.txt"), stage);
			adlg.showAndWait();
		}
		
		return null;
	}
	
	private boolean isSingleRequest()
	{
		return rbSingle.isSelected() || rbSingleViaEmail.isSelected();
	}
	
	private boolean isDeliveryViaEmail()
	{
		// True for every choice except the plain single option, including all recurring schedules.
		return rbSingle.isSelected() ? false : true;
	}
}
