/*
 * Shows a popup list of editable entries (button, text, checkbox, int slider, float slider and
 * pull-down rows) built from a JSON file in the app's external files directory, and writes the
 * edited entries to a second JSON file. The caller constructs it with a NativeActivity context and
 * a Handler, calls initViewDebugWindow to inflate the list, readJSON to load entries and open to
 * show the popup; updateMenuList reloads and reshows it. The adapter reads and edits
 * infoDataAction's entries in place. Button rows post kMESSAGE_ClickButton messages carrying the
 * row position to the Handler, and writeJSON saves infoDataAction's current values.
 */
package jp.co.dravoza.ccenturions;

import android.app.NativeActivity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class RustDebugWindow {

    private final String TAG = RustDebugWindow.class.getSimpleName();

    /**
     * Both are filled by readJSON, but the list adapter and writeJSON use only infoDataAction;
     * infoData is not read by the list.
     */
    public RustDebugInfoData infoData;
    public RustDebugInfoData infoDataAction;

    /**
     * Value of Message.what sent to mHandler when a button row's name is tapped; arg1 then holds
     * that row's list position.
     */
    public static final int kMESSAGE_ClickButton = 0 ;

    /**
     * Both names are resolved against getExternalFilesDir(null): readJSON loads the first and
     * writeJSON overwrites the second.
     */
    public final String FNAME_INFO_DEBUG_WINDOW = "InfoDebugWindows.JSON" ;
    public final String FNAME_INFO_DEBUG_ACTION = "InfoDebugAction.JSON" ;

    /**
     * Receives the button-click messages; a Handler processes them on the thread of its own
     * Looper.
     */
    public Handler mHandler;

    /**
     * Must be a NativeActivity, because several methods cast it to reach the layout inflater,
     * runOnUiThread and setContentView.
     */
    Context context_;

    /**
     * Inflated once by initViewDebugWindow and re-added to a fresh popup layout on each
     * makeDebugWindow. open, close, updateMenuList and release all dereference it, so
     * initViewDebugWindow must run first.
     */
    View _viewDebugWindow;
    ListView _viewList;
    /**
     * Assigned on the UI thread by makeDebugWindow, and set back to null whenever the popup is
     * dismissed here.
     */
    PopupWindow _popUp = null;

    /**
     * Guards initViewDebugWindow so that the list view and its adapter are created only once.
     */
    boolean bIsInitialize = false;

    /**
     * Only stores references and creates empty data holders; no view exists until
     * initViewDebugWindow runs.
     */
    RustDebugWindow( Context context, Handler handler)
    {
        context_ = context;
        infoData = new RustDebugInfoData();
        infoDataAction = new RustDebugInfoData();

        _viewDebugWindow = null;
        _viewList = null;

        _popUp = null;
        bIsInitialize = false;

        mHandler = handler;

    }

    /**
     * Reads InfoDebugWindows.JSON whole into one byte array and parses that text twice, so
     * infoData and infoDataAction each get their own object filled from the same JSON. A missing
     * file, a read error or a JSON error is only printed, and loading stops at the point where it
     * was thrown.
     */
    public void readJSON()
    {
        try {
            String jsonFilePath = context_.getExternalFilesDir(null) + "/" + FNAME_INFO_DEBUG_WINDOW;

            InputStream is = new FileInputStream(jsonFilePath);
            byte[] data = new byte[is.available()];
            is.read(data);
            is.close();

            {
                Log.d(TAG,"<JAVA:readJSON> -- InfoData");
                // new String(byte[]) decodes with the platform default charset.
                String jsonString = new String(data);
                JSONObject jsonFormatData = new JSONObject(jsonString);


                infoData.readJSON(jsonFormatData);

                infoData.displayInfo();
            }

            {
                Log.d(TAG, "<JAVA:readJSON> -- InfoDataAction");
                String jsonString = new String(data);
                JSONObject jsonFormatData = new JSONObject(jsonString);


                infoDataAction.readJSON(jsonFormatData);

                infoDataAction.displayInfo();
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Serialises infoDataAction, including any edits made through the list rows, into a new
     * JSONObject and overwrites InfoDebugAction.JSON with its compact toString text. Failures are
     * only printed, and nothing is reported back to the caller.
     */
    public void writeJSON()
    {
        Log.d(TAG,"<JAVA:writeJSON>");

        infoDataAction.displayInfo();

        try {
            String jsonFilePath = context_.getExternalFilesDir(null) + "/" + FNAME_INFO_DEBUG_ACTION;
            FileOutputStream fos =new FileOutputStream(jsonFilePath);
            OutputStreamWriter oswriter = new OutputStreamWriter(fos);

            // 状態データ生成
            JSONObject jsonObj = new JSONObject();
            infoDataAction.writeJSON(jsonObj);

            // ファイルに出力
            oswriter.write(jsonObj.toString());

            oswriter.flush();
            oswriter.close();

        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the list layout without a parent, so it can be attached to each new popup layout
     * later. The list gets a DebugListAdapter that reads infoDataAction at display time. Call this
     * before open, updateMenuList or release.
     */
    public void initViewDebugWindow()
    {
        if( bIsInitialize)return;

        NativeActivity activity = ((NativeActivity)context_);

        _viewDebugWindow = activity.getLayoutInflater().inflate(R.layout.debug_window_base, null);
        _viewList = (ListView)_viewDebugWindow.findViewById(R.id.list);

        DebugListAdapter adapter = new DebugListAdapter(context_);
        _viewList.setAdapter(adapter);

        bIsInitialize = true ;
    }

    /**
     * Detaches the list view, dismisses any shown popup, drops the view references and then
     * releases both data holders. The first line dereferences _viewDebugWindow, so release needs
     * initViewDebugWindow to have run and cannot be called a second time.
     */
    public void   release()
    {
        ViewGroup viewGroup = (ViewGroup)_viewDebugWindow.getParent();
        if( viewGroup != null )
        {
            viewGroup.removeView(_viewDebugWindow);
        }

        if( _popUp != null ) {
            _popUp.dismiss();
            _popUp = null;
        }

        _viewDebugWindow = null;
        _viewList = null;

        // リソース解放
        infoData.release();
        infoDataAction.release();

    }

    /**
     * The popup itself is created on the UI thread, so it may not exist yet when open returns.
     */
    public void   open()
    {
        makeDebugWindow();
    }
    public void   close()
    {
        // addView throws if the view already has a parent, so _viewDebugWindow is detached here
        // and again in makeDebugWindow before it is re-added.
        ViewGroup viewGroup = (ViewGroup)_viewDebugWindow.getParent();
        if( viewGroup != null )
        {
            viewGroup.removeView(_viewDebugWindow);
        }
        // Dismissal happens on the calling thread and the field is cleared, so enableFocus,
        // disableFocus and makeDebugWindow find no popup afterwards.
        if( _popUp != null ) {
            _popUp.setFocusable(true);
            _popUp.update();

            _popUp.dismiss();
            _popUp = null;
        }

    }

    /**
     * Rebuilds the popup with freshly loaded entries. close comes first so the list view is free
     * to join the new layout, and readJSON then refills infoDataAction, which the adapter reads
     * directly.
     */
    public void updateMenuList()
    {
        close();

        // 再度読み込み
        readJSON();
        // The list keeps its old layout when it is shown again at the same size; this lays out
        // the reloaded rows.
        _viewList.requestLayout();

        makeDebugWindow();

    }

    /**
     * A focusable popup takes key input, such as typing into text rows. update applies the changed
     * flag to a popup that is already showing.
     */
    public void enableFocus()
    {
        if( _popUp != null ) {
            _popUp.setFocusable(true);
            _popUp.update();
        }
    }

    /**
     * The popup stays visible but no longer takes focus, so key input stays with the activity's
     * window.
     */
    public void disableFocus()
    {
        if( _popUp != null ) {
            _popUp.setFocusable(false);
            _popUp.update();
        }
    }
    public View makeComponent_Button( RustDebugInfoData.Info dt)
    {
        NativeActivity activity = ((NativeActivity)context_);

        View compView = activity.getLayoutInflater().inflate(R.layout.list_item_type_button, null);

        return compView;
    }
    public View makeComponent_TextField( RustDebugInfoData.Info dt)
    {
        NativeActivity activity = ((NativeActivity)context_);

        View compView = activity.getLayoutInflater().inflate(R.layout.list_item_type_text_field, null);

        return compView;
    }
    public View makeComponent_BoolField( RustDebugInfoData.Info dt)
    {
        NativeActivity activity = ((NativeActivity)context_);

        View compView = activity.getLayoutInflater().inflate(R.layout.list_item_type_bool_field, null);

        return compView;
    }

    public View makeComponent_IntField( RustDebugInfoData.Info dt)
    {
        NativeActivity activity = ((NativeActivity)context_);

        View compView = activity.getLayoutInflater().inflate(R.layout.list_item_type_int_field, null);

        return compView;
    }

    public View makeComponent_FloatField( RustDebugInfoData.Info dt)
    {
        NativeActivity activity = ((NativeActivity)context_);

        View compView = activity.getLayoutInflater().inflate(R.layout.list_item_type_float_field, null);

        return compView;
    }
    public View makeComponent_PullDownField( RustDebugInfoData.Info dt)
    {
        return null ;
    }

    /**
     * Dismisses any current popup, then on the UI thread builds a new full-screen popup holding
     * the list. It replaces the activity's content with an empty host layout and shows the popup
     * centred over it. _popUp stays null from the dismissal until that posted code runs.
     */
    public void makeDebugWindow()
    {
        if (_popUp != null) {
            _popUp.dismiss();
            _popUp = null;
        }

        NativeActivity activity = ((NativeActivity)context_);

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                _popUp = new PopupWindow(context_);
                _popUp.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                _popUp.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
                _popUp.setClippingEnabled(false);

                // ポップアップ専用のレイアウトを生成
                LinearLayout layout = new LinearLayout(context_);
                LinearLayout hostLayout = new LinearLayout(context_);
                // Pushes the list 100 pixels down from the popup's top edge.
                layout.setPadding(0, 100, 0, 0);

                // Gives the list a fixed box of 960 by 480 pixels, since y = 960 - 960/2 = 480.
                int x = 960;
                int y = 960 - (960/2);

                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams( x, y);
                params.setMargins(0, 0, 0, 0);

                // 縦並びに要素を配置
                layout.setOrientation(LinearLayout.VERTICAL);

                // スクロールビューを追加
                if (_viewDebugWindow.getParent() != null) {
                    ((ViewGroup)_viewDebugWindow.getParent()).removeView(_viewDebugWindow);
                }
                layout.addView(_viewDebugWindow, params);

                _popUp.setContentView(layout);
                _popUp.setFocusable(true);

                // The empty hostLayout replaces the activity's whole content view and serves only
                // as the anchor view that showAtLocation needs.
                activity.setContentView(hostLayout, params);

                // LinearLayoutの中央にPopupWindowを表示
                // 第３引数はXオフセット、第４引数はYオフセット
                _popUp.showAtLocation(hostLayout, Gravity.CENTER, 0, 0);
                _popUp.update();

            }
        });

    }

    /**
     * Builds one row per infoDataAction entry and chooses the row layout from the entry's type.
     * Each row writes user edits straight into its entry object, so a later writeJSON saves them.
     */
    public class DebugListAdapter extends BaseAdapter
    {

        LayoutInflater layoutInflater = null;
        Context context = null;

        public DebugListAdapter(Context context)
        {
            this.context = context ;
            layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            // Count and items come from infoDataAction.listInfo at call time, so a reload followed
            // by a relayout shows the new entries.
            return infoDataAction.listInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return infoDataAction.listInfo.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * ListView keeps a separate recycling pool per view type, so the convertView handed to
         * getView is a row of the same entry type. Each entry's type must therefore lie in 0 to
         * DebugActionType_MAX - 1.
         */
        @Override
        public int getViewTypeCount() {
            return RustDebugInfoData.DebugActionType_MAX;
        }

        @Override
        public int getItemViewType(int position) {

            return infoDataAction.listInfo.get(position).type;
        }

        /**
         * TextView の android:id="txtIndex" からListCompoenntのindexを取得する
         */
        public int getListComponentIndex( View v)
        {
            // Reads back the position that getView wrote into the row's txtIndex; Integer.valueOf
            // throws NumberFormatException if that text is not a decimal integer.
            TextView textView = (TextView)v.findViewById(R.id.txtIndex);
            return Integer.valueOf( textView.getText().toString());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            // Final so the listeners below can capture it. Every listener is set again on each
            // bind, so a recycled row edits the entry it currently shows.
            final RustDebugInfoData.Info dt = infoDataAction.listInfo.get(position);

            switch( dt.type)
            {
                case RustDebugInfoData.DebugActionType_Button: // ボタン
                {
                    if( convertView == null) {
                        convertView = layoutInflater.inflate(R.layout.list_item_type_button, parent, false);

                    }

                    final TextView txtName = (TextView)convertView.findViewById(R.id.txtName);
                    txtName.setText(dt.name);

                    txtName.setOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Message msg = new Message();
                              msg.what = kMESSAGE_ClickButton ;
                              // The tapped view is txtName. Its parent is searched for txtIndex,
                              // which the end of getView set to this row's position, for example 3
                              // for the fourth row.
                              msg.arg1 = getListComponentIndex((View)v.getParent());

                              // sendMessage only queues the message for mHandler; the click
                              // changes no entry data itself.
                              mHandler.sendMessage(msg);
                        }
                    });
                }

                break;
                case RustDebugInfoData.DebugActionType_TextField: // 文字列
                {
                    if( convertView == null) {
                        convertView = layoutInflater.inflate(R.layout.list_item_type_text_field, parent, false);

                    }

                    final TextView txtName = (TextView)convertView.findViewById(R.id.txtName);
                    txtName.setText(dt.name);

                    EditText editText = (EditText)convertView.findViewById(R.id.editText);
                    // A recycled row drops the watcher of the entry it showed before.
                    if (editText.getTag() != null) {
                        editText.removeTextChangedListener((TextWatcher)editText.getTag());
                    }
                    // setText runs after the old watcher is removed and before the new one is
                    // added, so loading the text writes nothing back into any entry.
                    editText.setText(dt.valueText);

                    TextWatcher watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) { }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Each change is stored in the entry at once, so writeJSON sees typed
                            // text without any confirm step.
                            dt.valueText = s.toString();
                        }
                    };
                    editText.addTextChangedListener(watcher);
                    // The tag keeps this watcher so the next bind of the same row can remove it.
                    editText.setTag(watcher);


                }
                break;
                case RustDebugInfoData.DebugActionType_BoolField: // bool
                {
                    if( convertView == null)
                    {
                        convertView = layoutInflater.inflate(R.layout.list_item_type_bool_field, parent, false);
                    }

                    final TextView txtName = (TextView)convertView.findViewById(R.id.txtName);
                    txtName.setText(dt.name);

                    final CheckBox cBox = (CheckBox)convertView.findViewById(R.id.checkBox);
                    // A value of 0 shows unchecked, and any other value shows checked.
                    cBox.setChecked( dt.value != 0);

                    cBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Toggles the stored value between 0 and 1, then forces the box to
                            // match. For example, a value of 5 shows checked, becomes 0 on click,
                            // and leaves the box unchecked.
                            dt.value = (dt.value == 0)?1:0;
                            cBox.setChecked(dt.value != 0);

                        }
                    });



                }
                break;
                case RustDebugInfoData.DebugActionType_IntField: // int
                {
                    if( convertView == null)
                    {
                        convertView = layoutInflater.inflate(R.layout.list_item_type_int_field, parent, false);
                    }

                    {
                        TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
                        txtName.setText(dt.name);
                    }

                    {
                        final TextView txtInt = (TextView) convertView.findViewById(R.id.txtValue);
                        // The label shows the value truncated to an int.
                        txtInt.setText(String.valueOf((int)dt.value));

                        // シークバー
                        SeekBar seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
                        // Progress runs from 0 to 100 as a percentage of the min-to-max range.
                        seekBar.setMax(100);

                        // Example: value 30 with minValue 0 and maxValue 60 gives (30 - 0) / 60 *
                        // 100 = 50.
                        int progress = (int) ((dt.value - dt.minValue) / (dt.maxValue - dt.minValue) * 100);
                        // A recycled row's old listener must not relabel it for the old entry.
                        seekBar.setOnSeekBarChangeListener(null);
                        seekBar.setProgress(progress);

                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                                // Maps the position back: a range of 60 at position 50 gives
                                // round(0.6 * 50) + minValue = 30 + minValue.
                                float fVal = Math.round((dt.maxValue - dt.minValue)/100f*pos) + dt.minValue;

                                txtInt.setText(String.valueOf((int)fVal));
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) { }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                                // The value is committed only when a drag ends, and it is parsed
                                // from the label, which this row always fills with an int string.
                                dt.value = Integer.valueOf( txtInt.getText().toString());
                            }

                        });
                    }

                }
                break;
                case RustDebugInfoData.DebugActionType_FloatField: // float
                {
                    if( convertView == null)
                    {
                        convertView = layoutInflater.inflate(R.layout.list_item_type_float_field, parent, false);
                    }

                    {
                        TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
                        txtName.setText(dt.name);
                    }

                    {
                        final TextView txtFloat = (TextView) convertView.findViewById(R.id.txtValue);
                        // String.valueOf(float) gives text such as 12.5, which onStopTrackingTouch
                        // parses back with Float.valueOf.
                        txtFloat.setText(String.valueOf(dt.value));

                        // シークバー
                        SeekBar seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
                        seekBar.setMax(100);

                        int progress = (int) ((dt.value - dt.minValue) / (dt.maxValue - dt.minValue) * 100);
                        // Cleared before setProgress for the same reason as in the int row.
                        seekBar.setOnSeekBarChangeListener(null);
                        seekBar.setProgress(progress);

                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                                // Rounded to a whole step above minValue, so the label shows values
                                // such as 30.0.
                                float fVal = Math.round((dt.maxValue - dt.minValue)/100f*pos) + dt.minValue;
                                txtFloat.setText(String.valueOf(fVal));
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) { }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                                // Committed only when a drag ends, and taken from the label text.
                                dt.value = Float.valueOf( txtFloat.getText().toString());
                            }


                        });
                    }
                }
                break;
                case RustDebugInfoData.DebugActionType_PullDownField: // プルダウン
                {
                    if( convertView == null) {
                        convertView = layoutInflater.inflate(R.layout.list_item_type_pulldown_field, parent, false);

                    }

                }
                break ;

            }

            // Each row layout that has txtIndex gets its list position here, and the button click
            // listener reads it back to tell mHandler which entry was tapped.
            if( convertView != null) {
                // 行数を設定
                TextView txtIndex = (TextView) convertView.findViewById(R.id.txtIndex);
                if (txtIndex != null) {
                    txtIndex.setText( String.valueOf(position));
                }
            }

            return convertView;
        }


    }

}
