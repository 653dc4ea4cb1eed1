/*
 * Every field is public and boxed, so a status can be sent with only some values set and the rest
 * left null. Each nested enum turns into its number with toValue, which is its ordinal, and back
 * with fromValue, which delegates to byValue. UpsStatusRecord extends this class to reuse these
 * fields for stored rows.
 */
package powerpanel.business.cloud;

/**
 * One UPS status as published to the cloud broker and kept in ups_status_record. The field names
 * are the JSON names. Enums are written by index, so each enum's constants stand in value order
 * and a value is its ordinal.
 */
public class PublishData {
	/**
	 * The example fills ts from System.currentTimeMillis, so it holds epoch milliseconds there.
	 */
	public Long ts;
	public String tsFormated;
	public InputStatus InSta;
	public Float InVolt;
	public Float InFreq;
	public OutputStatus OutSta;
	public Float OutVolt;
	public Float OutFreq;
	public Float OutCur;
	public BatteryStatus BatSta;
	public Float BatCap;
	public Integer BatRun;
	public Float BatVolt;
	public Integer BatWar;
	public SystemStatus SysSta;
	public Float SysTemp;
	public Float EnvTemp;
	public Float EnvHumi;
	public String SN;
	public String rFV;
	public String rSN;
	public String ReDate;
	public Float LP;
	public String Model;
	public String FV;
	public Float RatPow;
	public String VoltRat;
	public String WorFreq;
	public UpsState upsState;
	public CloudClientType Type;
	public String Event;
	public String NclOut;
	public OutletState DevOut;
	public PowerSource PowSour;
	public DeviceType Dev;
	public Float DevLoad;
	public Integer DevLoadPct;
	public Float BatVoltRat;
	public String lFV;
	public String uFV;
	public String ExtData;

	/**
	 * The constant whose ordinal is value, or null when value is out of range.
	 */
	private static <E> E byValue(E[] constants, int value) {
		// Both ends are checked, so a negative or too-large number gives null instead of an
		// ArrayIndexOutOfBoundsException; InputStatus.fromValue(2) gives OVER_VOLTAGE and
		// fromValue(5) gives null, as there are five constants.
		return (value >= 0 && value < constants.length) ? constants[value] : null;
	}

	/**
	 * Because the number is the ordinal, new constants must go at the end; inserting or reordering
	 * changes what every stored or sent number means.
	 */
	public enum InputStatus {
		NORMAL, BLACKOUT, OVER_VOLTAGE, UNDER_VOLTAGE, FREQUENCY_FAILURE;

		public int toValue() { return ordinal(); }

		public static InputStatus fromValue(int value) { return byValue(values(), value); }
	}

	public enum OutputStatus {
		NORMAL, OFF, OVERLOAD, SHORT_CIRCUIT;

		public int toValue() { return ordinal(); }

		public static OutputStatus fromValue(int value) { return byValue(values(), value); }
	}

	public enum BatteryStatus {
		NORMAL, CHARGING, DISCHARGING, LOW, FAULT;

		public int toValue() { return ordinal(); }

		public static BatteryStatus fromValue(int value) { return byValue(values(), value); }
	}

	public enum SystemStatus {
		NORMAL, WARNING, FAULT;

		public int toValue() { return ordinal(); }

		public static SystemStatus fromValue(int value) { return byValue(values(), value); }
	}

	public enum UpsState {
		ONLINE, ON_BATTERY, BYPASS, OFFLINE;

		public int toValue() { return ordinal(); }

		public static UpsState fromValue(int value) { return byValue(values(), value); }
	}

	public enum CloudClientType {
		DESKTOP, SERVER;

		public int toValue() { return ordinal(); }

		public static CloudClientType fromValue(int value) { return byValue(values(), value); }
	}

	/**
	 * ON is 0 and OFF is 1 on the wire.
	 */
	public enum OutletState {
		ON, OFF;

		public int toValue() { return ordinal(); }

		public static OutletState fromValue(int value) { return byValue(values(), value); }
	}

	public enum PowerSource {
		UTILITY, BATTERY, BYPASS;

		public int toValue() { return ordinal(); }

		public static PowerSource fromValue(int value) { return byValue(values(), value); }
	}

	public enum DeviceType {
		UPS, PDU, ATS;

		public int toValue() { return ordinal(); }

		public static DeviceType fromValue(int value) { return byValue(values(), value); }
	}
}
