package plugins.wsmeasure;

public class DataProcessor {
	public static void init() {
		throw new UnsupportedOperationException("wsmeasure: DataProcessor — consolidation, energy views' data, CSV exports, report files, old data");
	}

	public static void eqInitUI() {
		throw new UnsupportedOperationException("wsmeasure: DataProcessor — consolidation, energy views' data, CSV exports, report files, old data");
	}

	public static void settings() {
		throw new UnsupportedOperationException("wsmeasure: DataProcessor — consolidation, energy views' data, CSV exports, report files, old data");
	}

	public static void eq() {
		throw new UnsupportedOperationException("wsmeasure: DataProcessor — consolidation, energy views' data, CSV exports, report files, old data");
	}

	public static void energy() {
		throw new UnsupportedOperationException("wsmeasure: DataProcessor — consolidation, energy views' data, CSV exports, report files, old data");
	}

	public static void consolidate() {
		throw new UnsupportedOperationException("wsmeasure: DataProcessor — consolidation, energy views' data, CSV exports, report files, old data");
	}

	public static void devices() {
		throw new UnsupportedOperationException("wsmeasure: DataProcessor — consolidation, energy views' data, CSV exports, report files, old data");
	}

	public static void deleteOldData() {
		throw new UnsupportedOperationException("wsmeasure: DataProcessor — consolidation, energy views' data, CSV exports, report files, old data");
	}

	public static void breakers() {
		throw new UnsupportedOperationException("wsmeasure: DataProcessor — consolidation, energy views' data, CSV exports, report files, old data");
	}

	public static void fixTablesTimestamp() {
		throw new UnsupportedOperationException("wsmeasure: DataProcessor — consolidation, energy views' data, CSV exports, report files, old data");
	}

	public static long reportEnergyDevices(int step, boolean cost, int fromyear, int frommonth, int fromday, int toyear, int tomonth, int today, int period, long remainingsize, int[] devices) {
		throw new UnsupportedOperationException("wsmeasure: DataProcessor — consolidation, energy views' data, CSV exports, report files, old data");
	}

	public static long reportEnergyGroups(int step, boolean cost, int fromyear, int frommonth, int fromday, int toyear, int tomonth, int today, int period, long remainingsize, int[] devices) {
		throw new UnsupportedOperationException("wsmeasure: DataProcessor — consolidation, energy views' data, CSV exports, report files, old data");
	}

	public static long reportEnergyLoads(boolean cost, int fromyear, int frommonth, int fromday, int toyear, int tomonth, int today, int period, long maxfilesize, int[] devices) {
		throw new UnsupportedOperationException("wsmeasure: DataProcessor — consolidation, energy views' data, CSV exports, report files, old data");
	}

	public static long reportChargingDevices(int fromyear, int frommonth, int fromday, int toyear, int tomonth, int today, long maxfilesize, int[] devices) {
		throw new UnsupportedOperationException("wsmeasure: DataProcessor — consolidation, energy views' data, CSV exports, report files, old data");
	}
}
