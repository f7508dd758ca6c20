/*
 * Holds a versioned list of debug controls, each tagged with a type code (button, text, bool, int,
 * float, pull-down), and converts it to and from a JSONObject under fixed keys. readJSON replaces
 * the list from the info array. writeJSON emits the header and up to numInfo entries. Float fields
 * travel as strings, so they survive JSON number handling the same way in both directions.
 */
package jp.co.dravoza.ccenturions;

import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *	デバッグ情報データ
 * */
public class RustDebugInfoData {
	// コマンド種類
	public static final int DebugActionType_Button = 0;
	public static final int DebugActionType_TextField = 1;
	public static final int DebugActionType_BoolField = 2;
	public static final int DebugActionType_IntField = 3;
	public static final int DebugActionType_FloatField = 4;
	public static final int DebugActionType_PullDownField = 5;
	/**
	 * MAX is the number of type codes, one past the last valid code, 5.
	 */
	public static final int DebugActionType_MAX = 6;

	public static final float CORRECT_VALUE = 0.001f;

	/**
	 * Set by the constructor and by clear; readJSON overwrites it with whatever the JSON holds.
	 */
	public static final long CurrentVersion = 20160510;

	RustDebugInfoData() {
		version = CurrentVersion;
		numInfo = 0;
		listInfo = new ArrayList< RustDebugInfoData.Info>( );
	}

	private final String TAG = RustDebugInfoData.class.getSimpleName();

	/**
	 * After release the list is null, so any other method that reads listInfo needs a new
	 * instance.
	 */
	public void release() {
		listInfo.clear();
		listInfo = null;
	}

	public void clear() {
		version = CurrentVersion;
		numInfo = 0;
		listInfo.clear();
	}

	public void displayInfo() {
		Log.d(TAG, "<---- RustDebugInfoData ---->");
		for (int i = 0; i < listInfo.size( ); i++) {
			Info l = listInfo.get(i);
			Log.d(TAG, "[" + i + "] id = " + l.id + ", type = " + l.type + ", value = " + l.value + ", minValue = " + l.minValue
			+ ", maxValue = " + l.maxValue + ", valueText = " + l.valueText + ", name = " + l.name);
		}
	}

	/**
	 * readJSON and writeJSON share these keys; renaming one breaks the round trip.
	 */
	public final String Version = "version";
	public final String Info_number = "info_number";
	public final String Info_arrays = "info_arrays";
		public final String Info_arrays_id = "info_arrays_id";
		public final String Info_arrays_type = "info_arrays_type";
		public final String Info_arrays_value = "info_arrays_value";
		public final String Info_arrays_min_value = "info_arrays_min_value";
		public final String Info_arrays_max_value = "info_arrays_max_value";
		public final String Info_arrays_name = "info_arrays_name";
		public final String Info_arrays_value_text = "info_arrays_value_text";

	/**
	 * numInfo is read from JSON independently of the array length. writeJSON writes at most
	 * numInfo entries.
	 */
	long version;		// long型なので注意
	long numInfo;	// long型なので注意

	public static final class Info {
		public long id = 0;			// long型なので注意
		public int type = 0;		// 種別
		public float value = 0.0f;		// 内部値
		public float minValue = 0.0f;	// 最小値
		public float maxValue = 0.0f;	// 最大値
		public String name = "";		// 表示名
		public String valueText = "";	// 表示値
	}
	ArrayList< Info > listInfo;

	/**
	 * A missing or mistyped key raises a JSONException, which is logged. Entries already read stay
	 * in the list, and version and numInfo may already be overwritten. A non-numeric float string
	 * raises NumberFormatException, which reaches the caller.
	 */
	public void readJSON( JSONObject j ) {
		try {
			/* サイズ読み取り */
			version = j.getLong( Version );
			numInfo = j.getLong( Info_number );

			/* Listクリア */
			listInfo.clear();

			/* 内容読み取り */
			JSONArray infoList = j.getJSONArray( Info_arrays );
			for (int i = 0; i < infoList.length(); i++) {
				JSONObject info = infoList.getJSONObject( i );

				Info item = new Info( );
				// ※ 小数点数値は文字列から読み込む
				item.id = info.getLong( this.Info_arrays_id );
				item.type = info.getInt( this.Info_arrays_type );
				// The value is parsed from text, so "2.5" becomes 2.5f.
				item.value = Float.valueOf( info.getString( this.Info_arrays_value ) );
				item.minValue = Float.valueOf( info.getString( this.Info_arrays_min_value ) );
				item.maxValue = Float.valueOf( info.getString( this.Info_arrays_max_value ) );
				item.name = info.getString( this.Info_arrays_name );
				item.valueText = info.getString( this.Info_arrays_value_text );

				listInfo.add( item );

			}
		} catch (JSONException e) {
			e.printStackTrace( );
		}

	}
	public void writeJSON( JSONObject j ) {
		try {
			/* サイズ */
			j.put( Version, version );
			j.put( Info_number, numInfo );

			/* 内容書き込み */
			JSONArray infoList = new JSONArray(  );
			// Writes min(numInfo, list size) entries: with numInfo 5 and three entries, three are
			// written while info_number still says 5.
			for (int i = 0; i < numInfo && i < listInfo.size(); i++) {
				Info item = listInfo.get( i );

				JSONObject info = new JSONObject( );
				info.put( this.Info_arrays_id, item.id);
				info.put( this.Info_arrays_type, item.type);
				// ※ 小数点数値は文字列に変換して書き込む
				info.put( this.Info_arrays_value, String.format(Locale.US, "%.1f", item.value ));
				info.put( this.Info_arrays_min_value, String.format(Locale.US, "%.1f", item.minValue ));
				info.put( this.Info_arrays_max_value, String.format(Locale.US, "%.1f", item.maxValue ));

				info.put( this.Info_arrays_name, item.name);
				info.put( this.Info_arrays_value_text, item.valueText);

				infoList.put( info );
			}
			j.put( Info_arrays, infoList );

		} catch (JSONException e) {
			e.printStackTrace( );
		}

	}
}
