package de.lorveria.viewer.common.values;

import de.lorveria.viewer.common.log.LogDispatcher;
import de.lorveria.viewer.common.json.JsonObject;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Read the value from the grib file
 */
public abstract class GribDataLoader extends GridData {
	/**
	 * The minimal byte value.
	 */
	private static final int MIN_BYTE = 0x00;
	/**
	 * The maximal byte value.
	 */
	private static final int MAX_BYTE = 0xFF;
	/** flags whether the current record has a grid and a bitmap section */
	private boolean hasGridSection, hasBitmapSection;
	/** counter for the read records */
	private Integer counter = Integer.valueOf(0);
	/** the decimal scale value */
	private int decimalScale;
	/** the current parameter id */
	protected int parameterId;
	/** the grid description */
	protected GridDefinition grid;
	/** map of time values to a entry*/
	protected HashMap<Long, Long> timeIndex = new HashMap<Long, Long>(200);
	/** map of values to a entry */
	protected HashMap<Float, Float> valueCache = new HashMap<Float, Float>(200);
	/** nested map of grid values */
	protected HashMap<Long, HashMap<Integer, PackedGridLoader.Band>> gridsByKey = new HashMap<Long, HashMap<Integer, PackedGridLoader.Band>>(30);
	/**
	 * The bitmap
	 */
	protected boolean[] bitmap;
	/**
	 * The count of bits in the bit map
	 */
	private int bitmapCount;
	/**
	 * The type code of the parameter
	 */
	protected long typeCode;
	/** All settings of this run */
	private JsonObject settings;
	/** The used bundle for texts */
	private ResourceBundle messages;
	/** the valid time */
	protected Long validTime;
	/** the parameter number */
	private int parameterNumber;
	/** the level type */
	private int levelType;
	/** the level value */
	private int levelValue;
	/** the property change support of this class */
	private PropertyChangeSupport changeSupport;

	/**
	 * Create a new grib loader based on a grib file. This reads the file, or
	 * the first grb entry if it is zipped.
	 *
	 * @param datafile
	 *            the file to read the grid data
	 * @param deliverCounterChanges
	 *            a property change listener for the counter of readed records.
	 *            -1 is delivered when the load has ended or has failed.
	 * @param bundle
	 *            the bundle for the texts
	 * @param currentSettings
	 *            the current settings
	 */
	public GribDataLoader(final File datafile,
			final PropertyChangeListener deliverCounterChanges,
			final ResourceBundle bundle, JsonObject currentSettings) {
		this.settings = currentSettings;
		this.messages = bundle;
		// always 0/0 mapping
		this.valueCache.put(Float.valueOf(0.0f), Float.valueOf(0.0f));
		this.changeSupport = new PropertyChangeSupport(this.counter);
		if (deliverCounterChanges != null)
			this.changeSupport.addPropertyChangeListener(deliverCounterChanges);
		this.counter = Integer.valueOf(0);
		final Date start = new Date();
		if (datafile.getName().endsWith(".zip")) {
			try (ZipFile zip = new ZipFile(datafile)) {
				final Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					final ZipEntry entry = entries.nextElement();
					if (!entry.getName().endsWith(".grb")) {
						// Error the file in zip is not a grb
						this.names.add(bundle.getString("gribdata.error.format"));
						this.changeSupport.firePropertyChange("counter", null, -1);
						continue;
					}
					try (InputStream stream = zip.getInputStream(entry)) {
						readRecords(stream);
					} catch (final Exception e) {
						final String message = "ZIPENTRY: "
								+ e.getClass().getName() + ", '"
								+ datafile.getPath() + "': " + e.getMessage();
						LogDispatcher.getInstance().log(message, LogDispatcher.LogLevel.ERROR);
						this.names.add(message);
						// indicate a problem in the entry
						this.changeSupport.firePropertyChange("counter", null,
								-1);
					}
					break;
				}
			} catch (final Exception e) {
				final String message = "ZIP: " + e.getClass().getName() + ", '"
						+ datafile.getPath() + "': " + e.getMessage();
				LogDispatcher.getInstance().log(message,
						LogDispatcher.LogLevel.ERROR);
				this.names.add(message);
				// indicate a problem in the entry
				this.changeSupport.firePropertyChange("counter", null, -1);
			}
		} else {
			try (InputStream stream = new FileInputStream(datafile)) {
				readRecords(stream);
			} catch (final Exception e) {
				// most interesting for debugging
				e.printStackTrace();
				final String message = "NO ZIP: " + e.getClass().getName()
						+ ", '" + datafile.getPath() + "': " + e.getMessage();
				LogDispatcher.getInstance().log(message,
						LogDispatcher.LogLevel.ERROR);
				this.names.add(message);
				// indicate a problem in the entry
				this.changeSupport.firePropertyChange("counter", null, -1);
			}
		}
		LogDispatcher.getInstance().log(
				"Data loaded in "
						+ (new Date().getTime() - start.getTime()) + " ms",
						LogDispatcher.LogLevel.DEBUG);
	}

	/**
	 * read records from the input
	 *
	 * @param stream
	 *            the input stream of the current grid file
	 * @throws Exception
	 *             on errors reading them or data loss.
	 */
	public void readRecords(final InputStream stream) throws Exception {
		while (stream.available() != 0) {
			// find a non zero byte from stream
			final byte[] bytes = new byte[1];
			int read = stream.read(bytes, 0, 1);
			while (bytes[0] == 0 && read == 1) {
				read = stream.read(bytes, 0, 1);
			}
			if (read != 1) {
				break;
			}
			readIndicator(stream, bytes[0]);
			readProductSection(stream);
			readGridSection(stream);
			readBitmap(stream);
			readDataSection(stream);
			readEndSection(stream);
			this.counter++;
		}
		// indicate that reading the file has ended
		this.changeSupport.firePropertyChange("counter", null, -1);
	}

	/**
	 * Read the end section. If section is no sound data is lost
	 *
	 * @param stream
	 *            the grb record input
	 * @throws Exception
	 *             on errors reading data or invalid data
	 */
	private void readEndSection(final InputStream stream) throws Exception {
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append((char) readByte(stream));
		stringBuilder.append((char) readByte(stream));
		stringBuilder.append((char) readByte(stream));
		stringBuilder.append((char) readByte(stream));
		if (!"7777".equals(stringBuilder.toString())) {
			throw new Exception(messages.getString("gribdata.error.endsection") + " " + stringBuilder.toString());
		}
	}

	/**
	 * read the data section of the grb record.
	 *
	 * @param stream
	 *            the grb record data input
	 * @throws Exception
	 *             on data extracting errors.
	 */
	private void readDataSection(final InputStream stream) throws Exception {
		int bytesToSkip = readUnsignedInt24(stream) - 3;
		final int flagsOctet4 = readByte(stream);
		--bytesToSkip;
		final int numberUnusedBits = flagsOctet4 & 0x0f;
		if ((flagsOctet4 & 0xf0) != 0) {
			/*
			 * only data without additional flags is supported
			 */
			throw new Exception(MessageFormat.format(messages.getString("gribdata.error.bds.byte4"), flagsOctet4));
		}
		// the binary scalefactor of of grid values
		final int binf = readSignedShort(stream);
		bytesToSkip -= 2;
		// the reference value of value field
		final float r = (float) (Math.pow(10, -decimalScale) * readIbmFloat(stream));
		bytesToSkip -= 4;
		// number of bits per value
		final int numberBitsWidth = readByte(stream);
		--bytesToSkip;

		final int columns = this.grid.getColumns();
		final int rows = this.grid.getRows();
		final int nx = columns * rows;
		final int numberPoints;
		// the decimal scaled multiplied with the binary value
		final float ds = (float) (Math.pow(10, -this.decimalScale) * Math.pow(2, binf));
		// with a packing width of 0 no packed values are counted
		if (numberBitsWidth != 0) {
			// calculated with width of the data (nBits) and the number of
			// empty fields
			numberPoints = (bytesToSkip * 8 - numberUnusedBits)
					/ numberBitsWidth;
			if ((this.bitmap == null && numberPoints != nx)
					|| (this.bitmap != null && numberPoints != this.bitmapCount)) {
				String message = MessageFormat.format(
						messages.getString("gribdata.error.bds.nrOfPoints"),
						numberPoints, nx, columns, rows, this.parameterId, this.bitmap != null, this.bitmapCount);
				throw new Exception(message);
			}
			bytesToSkip -= unpackValues(stream, numberBitsWidth, nx, numberPoints,
					r, ds);
		} else {
			bytesToSkip -= unpackValues(stream, numberBitsWidth, nx, 0,
					r, 0);
		}

		skipBytes(stream, bytesToSkip);
	}

	/**
	 * Stores a grid of values.
	 *
	 * @param grid
	 *            the grid definition
	 * @param parameterId
	 *            the parameter id
	 * @param time
	 *            the valid time
	 * @param count
	 *            a count of values
	 * @param value
	 *            a value
	 * @param typeCode
	 *            the type code of the parameter
	 * @param bitmap
	 *            the bitmap or null
	 * @param columns
	 *            the columns
	 * @param rows
	 *            the rows
	 * @param r
	 *            the reference value
	 * @param ds
	 *            the scale factor
	 */
	public abstract void storeValues(GridDefinition grid, int parameterId, Long time, int count, Float value,
			long typeCode, boolean[] bitmap, int columns, int rows, float r, float ds);

	/**
	 * Unpacks the values of the data section.
	 *
	 * @param stream
	 *            the grb record data input
	 * @param nBits
	 *            how many bits each packed value has
	 * @param nx
	 *            the count of grid points
	 * @param m
	 *            the count of packed values
	 * @param r
	 *            absolute reference value * decimal scale factor
	 * @param ds
	 *            decimal and binary scale factor together
	 * @return the count of read bytes
	 * @throws IOException
	 */
	protected abstract int unpackValues(final InputStream stream, final int nBits,
			final int nx, final int m, final float r, final float ds) throws IOException;

	/**
	 * Converts the current value to the unit of this grid field.
	 *
	 * @param r
	 *            the reference value
	 * @param m
	 *            the packed value
	 * @param ds
	 *            the scale factor
	 * @param unit
	 *            the unit code
	 * @return current field value in unit
	 */
	protected static float convertUnit(final float r, final int m,
			final float ds, final int unit) {
		final float result;
		if (0 == unit) {
			result = (r + m * ds) * 0.01f;
		} else if ((1 == unit) || (22 == unit) || (30 == unit)) {
			// K
			result = (r + m * ds) - 273.15f;
		} else if ((2 == unit) || (3 == unit) || (4 == unit) || (5 == unit)
				|| (6 == unit)) {
			/*
			 * m/s to knots
			 */
			result = (r + m * ds) * 3600 /* h/s */ / 1852;
		} else if (7 == unit) {
			result = (r + m * ds) * 8 / 100;
		} else {
			result = r + m * ds;
		}
		return result;
	}


	/**
	 * read bitmap of current data set. I the bitmap section is present. If the
	 * bitmap internal data is not user defined predefined bitmap can be used.
	 * The bitmap is a data saving option.
	 *
	 * @param stream
	 *            the input stream of the grb file
	 * @throws Exception
	 *             errors in reading data
	 */
	private void readBitmap(final InputStream stream) throws Exception {
		if (this.hasBitmapSection) {
			int length = readUnsignedInt24(stream) - 3;
			final int indicatorOctet4 = readByte(stream);
			--length;
			final double tableReferenceOctets5_6 = readSignedShort(stream);
			length -= 2;

			// If table reference octets 5 and 6 are non-zero, they specify
			// the number of a predetermined bit map that applies; otherwise,
			// octets 5 and 6 are filled with zeros and a bit map follows,
			// starting with octet 7.
			final int maxValue;
			if (tableReferenceOctets5_6 == 0) {
				final int padding = indicatorOctet4;
				// length is the count of bytes for the bit map
				// so the count of bits is 8 * length - number of
				// padding bits
				maxValue = 8 * length - padding;
				if (length < 0 || padding < 0 || maxValue < 0
						|| (this.grid != null && maxValue > (long) this.grid.getColumns() * this.grid.getRows())) {
					throw new Exception("Invalid bitmap section: length " + length
							+ ", unused bits " + padding);
				}
				final int[] bitmask = new int[] { 128, 64, 32, 16, 8, 4, 2, 1 };
				this.bitmapCount = 0;
				this.bitmap = new boolean[maxValue];
				int bits = 0;
				for (int i = 0; i < maxValue; i++) {
					if (i % 8 == 0) {
						bits = stream.read();
						--length;
					}
					this.bitmap[i] = (bits & bitmask[i % 8]) != 0;
					if (this.bitmap[i]) {
						this.bitmapCount++;
					}
				}
			} else {
				// no bitmap defined
				this.bitmapCount = 0;
				this.bitmap = null;
			}
			skipBytes(stream, length);
		} else {
			this.bitmapCount = 0;
			this.bitmap = null;
		}
	}

	/**
	 * read the meta grid information of the current grid
	 *
	 * @param stream
	 *            current grb input
	 * @throws Exception
	 *             invalid data found in stream
	 */
	private void readGridSection(final InputStream stream) throws Exception {
		if (this.hasGridSection) {
			readUnsignedInt24(stream);
			final int pl = readByte(stream);
			final int numberVerticKoeff = readByte(stream);
			final int dataRepresentationType = readByte(stream);
			switch (dataRepresentationType) {
			// we support the lat/lon definition
			case 0: {
				// read data from the stream
				readLatLonGrid(stream, dataRepresentationType);
				final int n = pl * 4;
				for (int i = 0; i < n; i++) {
					readByte(stream);
				}
				// skip the list of numbers of points per row
				int pvl = pl == 0 ? numberVerticKoeff != 255 ? grid.getRows() * 2
						: 0
						: 0;
				for (int i = 0; i < pvl; i++) {
					readByte(stream);
				}
				break;
			}
			default:
				/*
				 * grid chooser
				 */
				throw new Exception(
						MessageFormat.format(
								messages.getString("gribdata.error.gds.grid"),
								dataRepresentationType));
			}
		}
	}

	/**
	 * Reads a latitude/longitude projection. If the data is not matching, a
	 * fatal exception is thrown.
	 *
	 * @param inputStream
	 *            grb stream reader
	 * @param dataRepresentationType
	 *            the data representation type, only 0 is read
	 * @throws Exception
	 *             invalid data
	 */
	private void readLatLonGrid(final InputStream inputStream,
			final int dataRepresentationType) throws Exception {
		if (dataRepresentationType != 0) {
			return;
		}
		int length = 32 - 6;
		// numberCoordinates of points along parallel
		final int nx = readUnsignedShort(inputStream);
		length -= 2;
		// numberCoordinates of points along meridionian
		final int ny = readUnsignedShort(inputStream);
		length -= 2;
		// La1 Latitude of first grid point
		double dataLat1 = ((double) readSignedInt24(inputStream)) / 1000;
		length -= 3;
		// Lo1 Longitude of first grid point
		double dataLon1 = ((double) readSignedInt24(inputStream)) / 1000;
		length -= 3;
		// Resolution and component flags
		final int rfc = readByte(inputStream);
		--length;
		if ((rfc != 128 && rfc != 0)) {
			throw new Exception(
					MessageFormat.format(
							this.messages
							.getString("gribdata.error.gds.rac.flags"),
							rfc));
		}
		// La2 latitude of last grid point
		double maxDataLat = ((double) readSignedInt24(inputStream)) / 1000;
		length -= 3;
		// <code>Lo2</code>, Longitude of last point
		double maxDataLon = ((double) (readSignedInt24(inputStream))) / 1000;
		length -= 3;
		// <code>Di</code> i-direction increment
		double di = ((double) (readSignedShort(inputStream))) / 1000;
		length -= 2;
		// <code>Dj</code> j-direction increment
		double dj = ((double) (readSignedShort(inputStream))) / 1000;
		length -= 2;
		// scanning mode flags
		final int sm = readByte(inputStream);
		--length;
		// check reserved values
		if ((sm & 0x3f) != 0) {
			throw new Exception(
					MessageFormat.format(
							this.messages
							.getString("gribdata.error.gds.sm.flags"),
							sm));
		}
		if ((sm & 0x80) == 128) {
			// mirror x direction
			di = -di;
		}
		if ((sm & 0x40) == 0) {
			// mirror y direction
			dj = -dj;
		}

		if (rfc == 0 || parameterNumber == 255 && levelType == 89) {
			// the increments are calculated from the first and last points
			dj = (maxDataLat - dataLat1) / (ny - 1);
		} // else, assume dj is correct
		if (rfc == 0 || parameterNumber == 255 && levelType == 89) {
			// see above
			di = (maxDataLon - dataLon1) / (nx - 1);
		} // else, assume di is correct
		final double calcMaxDataLat = dataLat1 + (ny - 1) * dj;
		final double calcMaxDataLon = dataLon1 + (nx - 1) * di;

		if (Math.abs(calcMaxDataLat - maxDataLat) > 0.05) {
			throw new Exception(
					MessageFormat.format(
							this.messages
							.getString("gribdata.error.gds.lat"),
							calcMaxDataLat, maxDataLat));
		}
		if (Math.abs(calcMaxDataLon - maxDataLon) > 0.05) {
			throw new Exception(
					MessageFormat.format(
							this.messages
							.getString("gribdata.error.gds.lon"),
							calcMaxDataLon, maxDataLon));
		}

		if (this.descriptions == null) {
			this.descriptions = new ArrayList<GridDefinition>(1);
		}
		if (this.locationsByDescription == null) {
				this.locationsByDescription = new HashMap<GridDefinition, ArrayList<GridLocation>>(
						1);
			}

		final GridDefinition gridNew = new GridDefinition(dataLon1, dataLat1,
				di, dj, nx, ny);

		if (this.descriptions.contains(gridNew)) {
				// reuse the equal grid definition already known
				final int gridIndex = this.descriptions.indexOf(gridNew);
				this.grid = this.descriptions.get(gridIndex);
			} else {
				this.grid = gridNew;
				this.descriptions.add(this.grid);
			}
			indexGrid(this.locationsByDescription, this.grid);
			skipBytes(inputStream, length);
	}

	/**
	 * index the current grid parameter combination to allow to find it by the
	 * map coordinates
	 *
	 * @param locationsByGrid
	 *            The locations grouped by the grid
	 * @param grid2
	 *            the current grid
	 */
	protected abstract void indexGrid(
			HashMap<GridDefinition, ArrayList<GridLocation>> locationsByGrid, GridDefinition grid2);

	/**
	 * read the product definition section
	 *
	 * @param stream
	 *            the current grb input
	 */
	private void readProductSection(final InputStream stream) throws Exception {
		final int sectionLength = readUnsignedInt24(stream);

		/* skip */
		readByte(stream);

		this.parameterNumber = readByte(stream);

		this.levelType = readByte(stream);

		/* skip */
		readByte(stream);

		/* read flag octet for GDS and bitMap section */
		final int flags = readByte(stream);
		this.hasGridSection = (flags & 128) == 128;
		this.hasBitmapSection = (flags & 64) == 64;

		/* read the parameter definition */
		this.levelValue = readByte(stream);

		final int processId = readByte(stream);

		final int gridId = readUnsignedShort(stream);

		this.parameterId = GridLocation.lookupParameterId(this.settings, this.messages, this.parameterNumber,
				this.levelType, this.levelValue, processId, gridId);
		if (this.parameters == null) {
			this.parameters = new HashSet<Integer>(5);
		}
		this.parameters.add(Integer.valueOf(this.parameterId));
		/* reference time, the year is within the century */
		final Calendar gmtCalendar = Calendar.getInstance(TimeZone
				.getTimeZone("UTC"));
		gmtCalendar.setTime(new Date());
		gmtCalendar.set(Calendar.SECOND, 0);
		gmtCalendar.set(Calendar.MILLISECOND, 0);
		gmtCalendar.set(Calendar.YEAR, readByte(stream));
		gmtCalendar.set(Calendar.MONTH, readByte(stream) - 1);
		gmtCalendar.set(Calendar.DAY_OF_MONTH, readByte(stream));
		gmtCalendar.set(Calendar.HOUR_OF_DAY, readByte(stream));
		gmtCalendar.set(Calendar.MINUTE, readByte(stream));

		/* time unit indicators: MINUTE=0, HOUR=1, DAY=2, 30 MINUTES=14 */
		final int timeUnitIndicator = readByte(stream);
		int P1 = readByte(stream);
		int P2 = readByte(stream);
		final int timeRangeIndicator = readByte(stream);
		Integer calendarField = null;
		switch (timeUnitIndicator) {
		case 0:
			calendarField = calendarField == null
			? Integer.valueOf(Calendar.MINUTE)
					: calendarField;
		case 14:
			calendarField = calendarField == null
			? Integer.valueOf(Calendar.MINUTE)
					: calendarField;
		case 1:
			calendarField = calendarField == null
			? Integer.valueOf(Calendar.HOUR_OF_DAY)
					: calendarField;
			break;
		case 2:
			break;
		default:
			throw new Exception(
					MessageFormat
					.format(this.messages
							.getString("gribdata.error.pds.timeunit"),
							timeUnitIndicator, timeRangeIndicator, P1, P2));
		}
		final int calendarUnits = calendarField == null
				? Calendar.DAY_OF_MONTH
						: calendarField.intValue();
		if (timeUnitIndicator == 14) {
			/* steps of 30 minutes */
			P1 = P1 * 30;
			P2 = P2 * 30;
		}
		switch (timeRangeIndicator) {
		case 0:
			gmtCalendar.add(calendarUnits, P1);
			break;
		case 1:
			break;
		case 4:
			gmtCalendar.add(calendarUnits, P2);
			break;
		case 10:
			gmtCalendar.add(calendarUnits, P1 * 256);
			gmtCalendar.add(calendarUnits, P2);
			break;
		default:
			throw new Exception(
					MessageFormat
					.format(this.messages
							.getString("gribdata.error.pds.timeunitWithRange"),
							timeUnitIndicator, timeRangeIndicator));
		}
		/* number in average */
		readUnsignedShort(stream);
		/* number of missing in average */
		readByte(stream);
		/* century of reference time of data (20 or 21) */
		gmtCalendar.add(Calendar.YEAR, (readByte(stream) - 1) * 100);
		validTime = Long.valueOf(gmtCalendar.getTimeInMillis());
		if (this.timeIndex.get(validTime) == null) {
			this.timeIndex.put(validTime, validTime);
		}
		readByte(stream); // identification of sub-center
		if (this.timestamps == null) {
			this.timestamps = new ArrayList<Long>(5);
		}
		if (this.timestampsAlt == null) {
			this.timestampsAlt = new ArrayList<Long>(5);
		}
		if (this.timestampsExtra == null) {
			this.timestampsExtra = new ArrayList<Long>(5);
		}
		this.typeCode = GridLocation.getValueAt(this.settings,
				this.parameterNumber,
				this.levelType, this.levelValue, processId, gridId);
		if (this.typeCode == 0) {
			if (!this.timestampsAlt.contains(validTime)) {
				this.timestampsAlt.add(validTime);
			}
		} else {
			if (!this.timestampsExtra.contains(validTime)) {
				this.timestampsExtra.add(validTime);
			}
		}
		if (!this.timestamps.contains(validTime)) {
			this.timestamps.add(validTime);
		}
		// the decimal scale factor
		this.decimalScale = readSignedShort(stream);
		// skip local extensions beyond the 28 octets read above
		skipBytes(stream, sectionLength - 28);
	}

	/**
	 * read the grib file indicator section, ignore the grib content length
	 *
	 * @param stream
	 *            open file to the grib file
	 * @param w
	 *            the first byte of the grb record
	 */
	private void readIndicator(final InputStream stream, final int w)
			throws Exception {
		// read the grib file indicator
		final StringBuilder s = new StringBuilder();
		s.append((char) w);
		s.append((char) readByte(stream));
		s.append((char) readByte(stream));
		s.append((char) readByte(stream));
		if (!"GRIB".equals(s.toString())) {
			throw new Exception(MessageFormat.format(messages.getString(
					"gribdata.error.is.grib"), s.toString(), this.counter));
		}
		// we don't use the grib file length
		readUnsignedInt24(stream);
		// grib indicator section
		// .----------------------------------------------.
		//    Octets |      Contents
		// 1-4       "GRIB" (CCITT IA5 character set)
		// 5-7       Total length of GRIB message (including Section 0)
		// 8	      Edition number - currently 1
		//
		final int gribEdition = readByte(stream);
		if (gribEdition != 1) {
			throw new Exception(MessageFormat.format(messages.getString(
					"gribdata.error.is.edition"), Integer.valueOf(gribEdition)));
		}
	}

	/**
	 * read grb IBM float format
	 */
	private float readIbmFloat(final InputStream stream) throws IOException {
		final byte[] bytes = new byte[1];
		stream.read(bytes, 0, 1);
		final int sign = (bytes[0] & 0x80) >> 7;
		final int exponent = (bytes[0] & 0x7F);
		final int mantissa = stream.read() << 16 | stream.read() << 8
				| stream.read();
		if (mantissa == 0) {
			return 0;
		}
		return (float) (Math.pow(-1, sign) * mantissa * Math.pow(16, exponent
				- 64 - 6));
	}

	/**
	 * @param stream
	 *            the grb file stream
	 * @return returns the signed short value of the input
	 * @throws IOException
	 */
	private int readSignedShort(final InputStream stream) throws IOException {
		final byte[] bytes = new byte[1];
		stream.read(bytes, 0, 1);
		final int sign = 1 - ((bytes[0] & 0x80) >> 6);
		final int value = (bytes[0] & 0x7F) << 8 | stream.read();
		return sign * value;
	}

	/**
	 * @param stream
	 *            the grb file stream
	 * @return returns the signed integer value of the input
	 * @throws IOException
	 */
	private int readSignedInt24(final InputStream stream) throws IOException {
		final byte[] bytes = new byte[1];
		stream.read(bytes, 0, 1);
		final int sign = 1 - ((bytes[0] & 0x80) >> 6);
		final int value = (bytes[0] & 0x7F) << 16 | stream.read() << 8
				| stream.read();
		return sign * value;
	}

	/**
	 * @param stream
	 * @return byte as integer
	 * @throws IOException
	 */
	private int readByte(final InputStream stream) throws IOException {
		return stream.read();
	}

	/**
	 * @param stream
	 *            the stream to read the value
	 * @return the int value of the current stream
	 * @throws IOException
	 *             when an error in the stream is found
	 */
	private int readUnsignedShort(final InputStream stream) throws IOException {
		return stream.read() << 8 | stream.read();
	}

	/**
	 * @param stream
	 *            the input stream of the grb file
	 * @return the read int24 value
	 * @throws IOException
	 *             read error
	 */
	private int readUnsignedInt24(final InputStream stream) throws IOException {
		return stream.read() << 16 | stream.read() << 8 | stream.read();
	}

	private void skipBytes(final InputStream stream, final int bytes) throws IOException {
		for (int i = 0; i < bytes; i++) {
			stream.read();
		}
	}

	@Override
	public int size() {
		return this.counter;
	}
}
