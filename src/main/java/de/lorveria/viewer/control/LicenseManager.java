/*
 * Finds, verifies and selects a license for this installation, and asks the user for one when none
 * fits. loadLicenses derives an installation hash, an MD5 hex of an id taken from the platform
 * serial on macOS or from an id file elsewhere. It then reads every license*.zip in the license
 * directory through readLicense, which checks a DSA signature and parses the JSON data.
 * selectCurrentLicense picks the newest valid license, and the manager listens to its own list so
 * that later changes reselect. checkLicense loops a dialog until a license is current or the user
 * chooses demo or exit.
 */
package de.lorveria.viewer.control;

import de.lorveria.viewer.common.model.License;
import de.lorveria.viewer.common.config.AppSettings;
import de.lorveria.viewer.common.io.FileStorage;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.fx.components.dlg.AlertDlg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import java.security.interfaces.DSAPublicKey;

public abstract class LicenseManager implements ListChangeListener<License> {
	/**
	 * Exact zip entry names that readLicense collects; entries with any other name are skipped.
	 */
	private static final String SIGNATURE_ENTRY = ".signature";
	private static final String LICENSE_ENTRY = ".license";
	private static final String PUBLIC_KEY_ENTRY = ".public";
	protected ResourceBundle bundle;
	protected URL url;
	
	protected Image alertImage;
	protected Image secondaryImage;
	protected Image tertiaryImage;
	protected SimpleDateFormat dateFormat;	
	
	protected String licenseFileLabel;
	protected String licenseDirPath;
	protected File configFile;
	
	/**
	 * Not reset at the start of loadLicenses, so a value from an earlier load stays when a later
	 * id file yields fewer than two tokens or no content.
	 */
	private String installationId = null;
	/**
	 * Lower-case hex of the MD5 of installationId; null means the id could not be read or hashed,
	 * and checkLicense then gives up.
	 */
	protected StringProperty installationHash = new SimpleStringProperty();
	protected ObjectProperty<License> currentLicense = new SimpleObjectProperty<License>();
	/**
	 * Only used to seed the observable list the first time loadLicenses runs.
	 */
	private ArrayList<License> licenseList = new ArrayList<License>();
	/**
	 * Null until the first loadLicenses call creates it; this manager registers itself as its
	 * listener.
	 */
	protected ObservableList<License> licenses;
	
	protected ViewerController idProvider;
	private String idFilePath;
		
	public LicenseManager(final ResourceBundle bundle, final URL url, final SimpleDateFormat dateFormat, final Image alertImage, final Image secondaryImage, final Image tertiaryImage, final String licenseDirPath, final File config, final String licenseFileLabel, ViewerController idProvider, String idFilePath) {
		this.bundle = bundle;
		this.url = url;
		this.alertImage = alertImage;
		this.secondaryImage = secondaryImage;
		this.tertiaryImage = tertiaryImage;
		this.dateFormat = dateFormat;
		this.licenseDirPath = licenseDirPath;
		this.configFile = config;
		this.licenseFileLabel = licenseFileLabel;
		this.idProvider = idProvider;
		this.idFilePath = idFilePath;		
	}	
	
	/**
	 * For callers without a third image; tertiaryImage stays null.
	 */
	public LicenseManager(final ResourceBundle bundle, final URL url, final SimpleDateFormat dateFormat, final Image alertImage, final Image secondaryImage, final String licenseDirPath, final File config, final String licenseFileLabel, ViewerController idProvider, String idFilePath) {
		this(bundle, url, dateFormat, alertImage, secondaryImage, null, licenseDirPath, config, licenseFileLabel, idProvider, idFilePath);				
	}
	
	/**
	 * Reloads everything, then offers request, import, demo or exit until a license is current.
	 * Request and import loop back so the condition is checked again after the subclass hook has
	 * run.
	 */
	public void checkLicense(Stage primaryStage, BaseControl.OperatingSystem os, Stage mainStage) {
		loadLicenses(primaryStage, os);
		
		// Installation id could not be read
		if(this.installationHash.get() == null) {
			// Without a hash no license can be selected, so the product is cleared and the dialog
			// loop is skipped.
			AppSettings.getInstance().setProduct((AppSettings.ProductType)null);
			return;
		}
		
		
		// Remembered so the main window can be hidden behind the dialog and shown again
		// afterwards.
		boolean mainStageVisible = false;
				
		if(mainStage != null && mainStage.isShowing()) {
			mainStageVisible = true;
		}
		
		while (this.currentLicense.get() == null) {
			Alert alert = new AlertDlg(Alert.AlertType.CONFIRMATION, bundle, this.url, this.alertImage, bundle.getString("dlg.license.title"), bundle.getString("dlg.license.header.noLicense"), bundle.getString("dlg.license.content"), primaryStage);
			alert.initOwner(primaryStage);
			
			ButtonType btnRequest = new ButtonType(bundle.getString("dlg.license.request"));
			ButtonType btnImport = new ButtonType(bundle.getString("dlg.license.import"));
			ButtonType btnDemo = new ButtonType(bundle.getString("dlg.license.demo"));
			ButtonType btnExit = new ButtonType(bundle.getString("dlg.license.exit"));
			
			if(mainStageVisible) {
				mainStage.hide();
			}
						
			alert.getButtonTypes().setAll(btnRequest, btnImport, btnDemo, btnExit);
			Optional<ButtonType> result = alert.showAndWait();
			
			// request license
			if (result.get() == btnRequest) {
				requestLicense(primaryStage);
				continue;
			} else if (result.get() == btnImport) {
				// import license
				chooseLicenseFile(primaryStage);
				continue;
			} else if (result.get() == btnDemo) {
				// use demo
				if (AppSettings.getInstance().isMultiPoint()) {
					AppSettings.getInstance().setProduct(AppSettings.ProductType.MP_DEMO);
				} else {
					AppSettings.getInstance().setProduct(AppSettings.ProductType.SP_DEMO);
				}				
			} else {
				AppSettings.getInstance().setProduct((AppSettings.ProductType)null);
			}
			// Demo and the final else both reach here with currentLicense still null, so only this
			// break ends the loop.
			break;
		}
		
		// Shown again only if it was showing on entry.
		if(mainStageVisible) mainStage.show();
	}
	
	protected abstract void requestLicense(Stage primaryStage);
	
	/**
	 * Reads and verifies the file without adding it to the list; isValid gets a null date here,
	 * unlike selectCurrentLicense, which passes the current time in multi-point mode.
	 */
	public boolean isValidLicense(File licenseFile) {
		// Read the license
        License license = readLicense(licenseFile);
		
        if (license != null && license.isValid(null, installationHash.get())) {
        	return true;       
		}
        
        return false;
	}
	
	/**
	 * A cancelled chooser returns null, and then nothing is imported.
	 */
	public void chooseLicenseFile(Stage primaryStage) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(bundle.getString("dlg.license.import.title"));
		File srcFile = chooser.showOpenDialog(primaryStage);
		
		if (srcFile != null) {
			importLicense(srcFile, primaryStage);
		}
	}
	
	protected abstract void importLicense(File srcFile, Stage primaryStage);
	
	/**
	 * Überprüfe Lizenzen im Installations-Verzeichnis
	 */
	private void loadLicenses(Stage primaryStage, BaseControl.OperatingSystem os) {
		
		// Reset first, so every early return below leaves the null hash that checkLicense tests
		// for.
		installationHash.set(null);

		// Read the installation id
		try {
			// On macOS the id is the encrypted platform serial; elsewhere it is the second
			// space-separated token of the id file, so a file reading "HOST abc123" gives
			// "abc123".
			if(os == BaseControl.OperatingSystem.MAC) {
				String serial = idProvider.getPlatformSerialNumber();
				installationId = idProvider.encrypt(serial);
			} else {

				FileStorage fs = new FileStorage();
				String key = fs.readFile(idFilePath, "id file", true);
				if(key != null) {
					StringTokenizer st = new StringTokenizer(key, " ");
					if(st.countTokens() >= 2) {
						// Pc name
						st.nextToken(); 
						
						// key
						installationId = st.nextToken();
					}
				}

			}

		} catch(Exception e) {
			// A failure while reading the id ends the load before the license list is touched.
			installationHash.set(null);
			currentLicense.set(null);
			return;
		}
		
		try {
			// Hash the installation id
			if (installationId != null) {
				MessageDigest md;
				try {
					md = MessageDigest.getInstance("MD5");
					String strKey = installationId;
	
					md.update(strKey.getBytes(Charset.forName("UTF-8")));
					final byte[] resultByte = md.digest();
	
					// Signum 1 makes the digest unsigned, and %032x pads with leading zeros, so
					// the 16-byte digest always becomes 32 hex digits even when its first byte is
					// zero.
					final String strHashtxt = String.format(Locale.ENGLISH, "%032x", new BigInteger(1, resultByte));
	
					installationHash.set(strHashtxt);

				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				}
			}
			
			
			// Loading carries on after this dialog, so the license files are still read and listed
			// without a hash.
			if (installationHash.get() == null) {
				Alert alert = new AlertDlg(Alert.AlertType.ERROR, bundle, url, alertImage, bundle.getString("installation.alert.title"), bundle.getString("installation.alert.header"), bundle.getString("installation.alert.txt"), primaryStage);
				alert.showAndWait();
				currentLicense.set(null);
			}				
			
			File directory = new File(this.licenseDirPath);
			// Matches names such as license-2.zip; the comparison is case-sensitive.
			FilenameFilter licenseFileFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name.startsWith("license") && name.endsWith(".zip")) {
						return true;
					}

					return false;
				}
			};

			// On a reload the listener is removed before clearing and refilling, so each add does
			// not trigger a reselection; it is re-added once the list is complete and selection
			// runs once explicitly.
			if (this.licenses != null) {
				this.licenses.removeListener(this);
				this.licenses.clear();
			} else {
				this.licenses = FXCollections.observableArrayList(licenseList);
			}
			
			// If the directory is missing or unreadable, listFiles returns null, and the exception
			// that follows is caught below, clearing the hash and the license.
			for (File licenseFile : directory.listFiles(licenseFileFilter)) {
				// Read the license
				License license = readLicense(licenseFile);			
	
				// Files that cannot be opened, lack an entry or fail parsing give null and are
				// left out.
				if (license != null) {
					this.licenses.add(license);
				}
			}
	
			this.licenses.addListener(this);
			currentLicense.set(selectCurrentLicense());
		} catch(Exception e) {
			// A failure here also clears the hash, which makes checkLicense return without the
			// dialog loop.
			installationHash.set(null);
			currentLicense.set(null);
		}
	}
	
	/**
	 * Uses two passes. The first finds the newest creation time among valid licenses, and the
	 * second returns the first valid license with exactly that time, so ties go to list order. For
	 * example, valid licenses created at 100 and 250 ms give 250 and return the second. With no
	 * valid license, the second pass never reads creationTime and returns null.
	 */
	private License selectCurrentLicense() {
		Date controlDate = null;
		
		// Only multi-point mode checks validity against the current time; otherwise isValid gets
		// null.
		if(AppSettings.getInstance().isMultiPoint()) {
			controlDate = new Date();
		}
		
		// Select newest valid license
		Long creationTime = null;
		
		for (License license : licenses) {
			if (license.isValid(controlDate, installationHash.get())) {
				// Remember newest creation date
				if (creationTime == null) {
					creationTime = license.getCreationTime().getTime();
				} else {
					creationTime = Math.max(creationTime.longValue(), license.getCreationTime().getTime());
				}
			}
		}

		for (License license : licenses) {
			if (license.isValid(controlDate, installationHash.get()) && license.getCreationTime().getTime() == creationTime.longValue()) {
				return license;
			}
		}
		
		return null;
	}

	/**
	 * Returns a License only when the signature, data and public key entries were all found and
	 * every parse step succeeded; otherwise it returns null. An I/O or key error while reading is
	 * printed and then treated like a missing entry.
	 */
	protected License readLicense(File licenseFile) {
		License license = new License(licenseFile);
		
		try (FileInputStream fis = new FileInputStream(licenseFile.getAbsolutePath());
				ZipInputStream zis = new ZipInputStream(fis);) {
        	ZipEntry zipEntry = null;
        	
			// Entries match by exact name in any order; a repeated name overwrites the earlier
			// value.
			while ((zipEntry = zis.getNextEntry()) != null) {
				int len 				= 0;
				int i 					= 0;
				byte bSize[] 			= null;
				ByteArrayOutputStream bos = null;
				
				if (zipEntry.getName().equals(SIGNATURE_ENTRY)) {
					bSize 	= new byte[1024];
					bos 	= new ByteArrayOutputStream();
					
					// Copies the whole entry in 1 KB chunks until read signals the entry's end
					// with -1.
					while ((len = zis.read(bSize, 0, bSize.length)) > 0) {
			            bos.write(bSize, 0, len);
			        }
					
					// Save signature
					license.setSignature(bos.toByteArray());
				}
				
				if (zipEntry.getName().equals(LICENSE_ENTRY)) {
					bSize 	= new byte[1024];
					bos 	= new ByteArrayOutputStream();
					
					while ((len = zis.read(bSize, 0, bSize.length)) > 0) {
			            bos.write(bSize, 0, len);
			        }
					
					// Save license data
					license.setData(bos.toByteArray());
				}
				
				if (zipEntry.getName().equals(PUBLIC_KEY_ENTRY)) {
					bSize 	= new byte[1024];
					bos 	= new ByteArrayOutputStream();
					
					while ((len = zis.read(bSize, 0, bSize.length)) > 0) {
			            bos.write(bSize, 0, len);
			        }
					
					// Generate public key from the four comma separated DSA values
					String line = bos.toString();
					
					StringTokenizer st = new StringTokenizer(line, ",");
					
					if (st.countTokens() == 4) {
						byte[] q = null;
						byte[] a = null;
						byte[] b = null;
						byte[] p = null;
															
						// Tokens map to DSAPublicKeySpec's y, p, q and g in that order; the round
						// trip through toByteArray and back keeps each value unchanged.
						q = new BigInteger(st.nextToken()).toByteArray();
						a = new BigInteger(st.nextToken()).toByteArray();
						b = new BigInteger(st.nextToken()).toByteArray();
						p = new BigInteger(st.nextToken()).toByteArray();
						
						BigInteger pBig = new BigInteger(p);
						BigInteger qBig = new BigInteger(q);
						BigInteger aBig = new BigInteger(a);
						BigInteger bBig = new BigInteger(b);
						
						DSAPublicKeySpec spec = new DSAPublicKeySpec(qBig, aBig, bBig, pBig);
						
						PublicKey key = KeyFactory.getInstance("DSA").generatePublic(spec);
						license.setPublicKey(key);
					}
				}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}

		if (license.getSignature() != null && license.getData() != null && license.getPublicKey() != null) {
            // Verify the signature
			PublicKey publicKey = license.getPublicKey();
			MessageDigest digest = null;
			byte[] hash = null;
            
            try {
				DSAPublicKey publicKeyDsa 	= (DSAPublicKey)publicKey;
            	
            	// The data is MD5-hashed first, and the Signature then verifies over those 16
            	// digest bytes as its input, not over the raw data.
            	digest 				= MessageDigest.getInstance("MD5");
				digest.update(license.getData());
				hash = digest.digest();
				
				Signature sig = Signature.getInstance(publicKeyDsa.getAlgorithm());
            	
	            sig.initVerify(publicKeyDsa);
	            
	    		sig.update(hash);
	    		
	    		// Only the outcome is stored; a license whose signature fails is still parsed and
	    		// returned, with the flag left for other code to read.
	    		license.setVerified(sig.verify(license.getSignature()));
	    		
	    		// Both formats parse in universal time, so a bare day string means midnight UT of
	    		// that day.
	    		SimpleDateFormat dfLicenseTime 	= new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
				dfLicenseTime.setTimeZone(TimeZone.getTimeZone("UT"));
				
	    		SimpleDateFormat dfLicenseDay 	= new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				dfLicenseDay.setTimeZone(TimeZone.getTimeZone("UT"));
	    		
	    		// Read the license data
	    		JsonObject json 		= new JsonObject(new String(license.getData()));
	    		
				// creationTime and licenseId are required; a missing value throws, which the final
				// catch turns into a null result.
				license.setCreationTime(dfLicenseTime.parse((String)json.getValue("creationTime")));
				license.setProductId((String)json.getValue("productId"));
				
				String dfStr = null;
				
				// Check valid from
				dfStr = (String)json.getValue("validFrom");
				
				if (dfStr != null) {
					license.setValidFrom(dfLicenseDay.parse(dfStr));
				}
				
				// Check valid until
				dfStr = (String)json.getValue("validUntil");
				
				if (dfStr != null) {
					license.setValidUntil(dfLicenseDay.parse(dfStr));
				}
				
				// JSON numbers arrive as Double, as the casts require, and intValue truncates
				// them, e.g. 2.9 becomes 2.
				Object inObj = json.getValue("maxRequestsNumber");
				
				if (inObj != null) {
					license.setMaxRequestsNumber(((Double)inObj).intValue());
				} else {
					license.setMaxRequestsNumber(0);
				}
				
				inObj = json.getValue("maxFileSize");
				
				if (inObj != null) {
					license.setMaxWODFileSize(((Double)inObj).intValue());
				} else {
					// Without maxFileSize, the value falls back to the settings' selected index
					// rather than zero.
					license.setMaxWODFileSize(AppSettings.getInstance().getSelectedIndex());
				}
				
				inObj = json.getValue("maxSubscriptionsNumber");
				
				if (inObj != null) {
					license.setMaxSubscriptionsNumber(((Double)inObj).intValue());
				} else {
					license.setMaxSubscriptionsNumber(0);
				}
				
				license.setId(((Double)json.getValue("licenseId")).intValue());
				
				inObj = json.getValue("customerId");
				
				if (inObj != null) {
					license.setCustomerId(((Double)inObj).intValue());
				}
				
				inObj = json.getValue("name");
				
				if (inObj != null) {
					license.setCustomerName((String)inObj);
				}
				
				inObj = json.getValue("productType");
				
				if (inObj != null) {
					license.setProductType(((Double)inObj).intValue());
				} else {
					// A missing productType defaults to the MP_DEMO ordinal, so reordering that
					// enum changes the default.
					license.setProductType(AppSettings.ProductType.MP_DEMO.ordinal());
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return null;
			} catch (InvalidKeyException e) {
				e.printStackTrace();
				return null;
			} catch (SignatureException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
    		
    		return license;
        }
		
		return null;
	}			
	
	public ObjectProperty<License> licenseProperty() {
		return this.currentLicense;
	}	
	
	/**
	 * Null until loadLicenses has run once.
	 */
	public ObservableList<License> getLicenses() {
		return licenses;
	}
	
	public StringProperty installationHashProperty() {
		return this.installationHash;
	}

	/*
	 * Reselect the current license whenever the license list changes
	 */
	@Override
	public void onChanged(Change<? extends License> c) {
		// Every change, including a clear, recomputes the choice from the whole list rather than
		// inspecting the change.
		currentLicense.set(selectCurrentLicense());
	}

}
