/*
 * Settings screen where the player turns background music on or off, picks one of four card
 * themes, and manages photo presets: a built-in default plus user presets, each stored as a folder
 * of downscaled JPEGs under EXTERNAL_DIR_PATH. Preset names are kept in indexed shared-preference
 * keys and in presetList. The row layoutPreset mirrors them in a fixed order: the default item at
 * position 0, then user items, then the add button, then empty DummyView slots padding the row.
 * onCreate rebuilds the row from preferences and the folders on disk, the add dialog leads to the
 * gallery picker whose photos are copied in the background, and the delete dialog removes folder,
 * name and view together. Every setting is written back in onPause, and while the loading overlay
 * shows, clicks, preset taps and back are ignored.
 */
package com.draroro.couplegame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.draroro.couplegame.multigallery.CustomGallery;
import com.draroro.couplegame.multigallery.CustomGalleryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class SettingActivity extends Activity implements View.OnClickListener, PresetItem.ClickCallback, DialogInterface.OnClickListener {

    ArrayList<String>   presetList;
    String              difficulty, chosenPresetName;
    /**
     * deleteIndex is -1 when no delete is pending; otherwise it holds the layout position of the
     * item whose delete was tapped, kept until the confirm dialog answers.
     */
    int                 playerNum, cardTheme, deleteIndex;
    /**
     * isReturning and isSelecting tell onStop to leave the music playing: the first is set when
     * leaving by back, the second while the gallery picker is open.
     */
    boolean             isSound, isReturning, isSelecting;
    
    File                presetDir;
    
    AlertDialog         addDialog, deleteDialog;
    
    SharedPreferences       pref;
    SharedPreferences.Editor editor;
    
    FrameLayout             layoutAdSetting, layoutLoading;
    LinearLayout            layoutPreset;
    ImageButton             btnAddPreset, cardItem1, cardItem2, cardItem3, cardItem4;
    Button                  btnSound;
    AdView                  viewAd;
    CaulyAdView             viewAdAlter;
    /**
     * Swaps in the fallback banner when the primary banner fails to load.
     */
    AdmobListener           admobListener = new AdmobListener();
    EditText                editPresetName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        isSelecting     = false;
        isReturning     = false;
        deleteIndex     = -1;
        
        layoutAdSetting = (FrameLayout) findViewById(R.id.layout_ad_setting);
        layoutLoading   = (FrameLayout) findViewById(R.id.layout_loading_setting);
        layoutPreset    = (LinearLayout) findViewById(R.id.layout_preset);
        btnAddPreset    = (ImageButton) findViewById(R.id.btn_add_preset);
        cardItem1       = (ImageButton) findViewById(R.id.card_item_1);
        cardItem2       = (ImageButton) findViewById(R.id.card_item_2);
        cardItem3       = (ImageButton) findViewById(R.id.card_item_3);
        cardItem4       = (ImageButton) findViewById(R.id.card_item_4);
        btnSound        = (Button) findViewById(R.id.btn_sound);
        viewAd          = (AdView) findViewById(R.id.view_ad_setting);
        
        btnSound.setOnClickListener(this);
        btnAddPreset.setOnClickListener(this);
        cardItem1.setOnClickListener(this);
        cardItem2.setOnClickListener(this);
        cardItem3.setOnClickListener(this);
        cardItem4.setOnClickListener(this);
        
        // Settings live in a private preferences file named after the app; playerNum and
        // difficulty are only read here and written back unchanged in onPause.
        pref    = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        editor  = pref.edit();
        playerNum   = pref.getInt(Constants.PREF_PLAYER_NUMBER, 1);
        difficulty  = pref.getString(Constants.PREF_DIFFICULTY, getString(R.string.label_difficulty_mid));

        LayoutInflater inflater         = LayoutInflater.from(this);
        LinearLayout layoutPresetName   = (LinearLayout) inflater.inflate(R.layout.layout_add_preset, null);
        editPresetName      = (EditText) layoutPresetName.findViewById(R.id.edit_preset_name);
        
        // Both dialogs use this activity as their button listener, and onClick(DialogInterface,
        // int) tells them apart by comparing the dialog instance.
        addDialog       = new AlertDialog.Builder(this)
                              .setView(layoutPresetName)
                              .setPositiveButton(R.string.label_add_preset_choose, this)
                              .setNegativeButton(R.string.btn_cancel, this)
                              .create();
        deleteDialog    = new AlertDialog.Builder(this)
                              .setMessage(R.string.label_delete_preset)
                              .setPositiveButton(R.string.btn_ok, this)
                              .setNegativeButton(R.string.btn_cancel, this)
                              .create();
        
        isSound = pref.getBoolean(Constants.PREF_SOUND, true);
        if (isSound)
            btnSound.setBackgroundResource(R.drawable.btn_sound_on);
        else
            btnSound.setBackgroundResource(R.drawable.btn_sound_off);
                
        // Read before setupDefaultPreset, which uses it to decide whether the default item shows
        // as chosen.
        chosenPresetName= pref.getString(Constants.PREF_CHOSEN_PRESET, getString(R.string.label_default_preset_name));
        setupDefaultPreset();
        
        cardTheme   = pref.getInt(Constants.PREF_CHOSEN_CARD, 1);
        setCardUI();
        
        AdRequest   adRequest   = new AdRequest.Builder().build();
        viewAd.setAdListener(admobListener);
        viewAd.loadAd(adRequest);
        
        presetList  = new ArrayList<String>();
        // Names are read from keys PREF_PRESET_NAME + 0, + 1 and so on, and reading stops at the
        // first missing key; onPause removes the keys past the list's end so the keys stay
        // contiguous.
        for (int i=0; i<Constants.PRESET_MAX; i++) {
            String presetName   = pref.getString(Constants.PREF_PRESET_NAME + i, null);
            if (presetName == null) break;
            presetList.add(presetName);
        }
        
        presetDir   = new File(Constants.EXTERNAL_DIR_PATH);
        // With no preset folder yet there can be no user presets, so only two empty slots are
        // added after the add button.
        if (!presetDir.exists()) {
            presetDir.mkdirs();
            for (int i=0; i<2; i++) {
                DummyView dummy   = new DummyView(this);
                layoutPreset.addView(dummy, dummy.generateParams());
            }
        }
        else {
            String [] fileNames = presetDir.list();
            // Folders on disk with no recorded names are treated as leftovers, and each one is
            // emptied and then removed.
            if ( presetList.size() == 0 && fileNames.length > 0 ) {
                // presetList에 기록되지 않은 preset이 남아 있으므로,
                // 해당 preset을 삭제한다.
                File [] dirs = presetDir.listFiles();
                for (File dir : dirs)
                    if (dir.exists()) {
                        File [] files = dir.listFiles();
                        for (File file : files) file.delete();
                        dir.delete();
                    }
            }
            else {
                // Each recorded name gets an item only if a folder of that name exists, and items
                // follow presetList order. Inserting at childCount-1 places the item just before
                // the last child, the add button, and the index it is given equals that insert
                // position; for example, with [default, add] the first item gets index 1.
                for (String presetName : presetList) 
                    for (String presetName2 : fileNames) {
                        if (presetName.equals(presetName2)) {
                            PresetItem item = new PresetItem(this);
                            item.setIndex(layoutPreset.getChildCount()-1);
                            if (presetName2.equals(chosenPresetName))
                                item.showBtnChoose();
                            else        
                                item.hideBtnChoose();
                            item.setCallback(this);
                            item.setText(presetName2);
                            layoutPreset.addView(item, layoutPreset.getChildCount()-1);
                            break;
                        }
                    }
            }
            
            // childCount-2 is the number of user items, leaving out the default item and the add
            // button.
            if (layoutPreset.getChildCount()-2 == Constants.PRESET_MAX)
                btnAddPreset.setVisibility(View.GONE);
            else {
                // Pads the row with PRESET_MAX - presets - 1 empty slots, the same count the
                // delete path restores. For example, two presets make the row [default, A, B,
                // add], so childCount is 4 and diff is PRESET_MAX - 3.
                int diff = Constants.PRESET_MAX - (layoutPreset.getChildCount()-1);
                for (int i=0; i<diff; i++) {
                    DummyView dummy   = new DummyView(this);
                    layoutPreset.addView(dummy, dummy.generateParams());
                }
            }
        }
    }
    
    /**
     * Shows the "on" image for the card matching cardTheme and the "off" image for the other
     * three; a value outside 1 to 4 leaves the images as they are.
     */
    public void setCardUI() {
        switch (cardTheme) {
        case 1 :
            cardItem1.setImageResource(R.drawable.setting_card1_on);
            cardItem2.setImageResource(R.drawable.setting_card2_off);
            cardItem3.setImageResource(R.drawable.setting_card3_off);
            cardItem4.setImageResource(R.drawable.setting_card4_off);
            break;
        case 2 :
            cardItem1.setImageResource(R.drawable.setting_card1_off);
            cardItem2.setImageResource(R.drawable.setting_card2_on);
            cardItem3.setImageResource(R.drawable.setting_card3_off);
            cardItem4.setImageResource(R.drawable.setting_card4_off);
            break;
        case 3 :
            cardItem1.setImageResource(R.drawable.setting_card1_off);
            cardItem2.setImageResource(R.drawable.setting_card2_off);
            cardItem3.setImageResource(R.drawable.setting_card3_on);
            cardItem4.setImageResource(R.drawable.setting_card4_off);
            break;
        case 4 :
            cardItem1.setImageResource(R.drawable.setting_card1_off);
            cardItem2.setImageResource(R.drawable.setting_card2_off);
            cardItem3.setImageResource(R.drawable.setting_card3_off);
            cardItem4.setImageResource(R.drawable.setting_card4_on);
            break;
        }
    }
    
    /**
     * Builds the default item, which has no delete button, and puts it at position 0; the rest of
     * the class relies on that position as the fallback choice. It is marked chosen when
     * chosenPresetName is null (which is then set to the default label) or when it equals the
     * default label.
     */
    public void setupDefaultPreset() {
        PresetItem item  = new PresetItem(this);
        item.setText(getString(R.string.label_default_preset_name));
        item.setCallback(this);
        item.setIndex(0);
        item.hideBtnDelete();
        
        if (chosenPresetName == null) {
            chosenPresetName = getString(R.string.label_default_preset_name);
            item.showBtnChoose();
        }
        else {
            if (chosenPresetName.equals(getString(R.string.label_default_preset_name)))
                item.showBtnChoose();
            else
                item.hideBtnChoose();
        }
        
        layoutPreset.addView(item, 0);
    }
    
    @Override
    public void  onStart() {
        super.onStart();
        // Starts the shared music player each time the screen becomes visible with sound on.
        if (isSound)
            BGMController.getInstance(getApplicationContext(), R.raw.bgm).play();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        try {
            // Music keeps playing when the stop comes from back (isReturning) or from opening the
            // gallery picker (isSelecting); any other stop, such as leaving the app, stops it, and
            // the IOException stop() can throw is only logged.
            if (!isReturning && !isSelecting)
                BGMController.getInstance(getApplicationContext(), R.raw.bgm).stop();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Writes presetList into keys 0 to size-1 and removes the rest up to PRESET_MAX, so a
        // shorter list leaves no stale names for onCreate to read.
        for (int i=0; i<Constants.PRESET_MAX; i++) {
            if (i >= presetList.size())
                editor.remove(Constants.PREF_PRESET_NAME + i);
            else
                editor.putString(Constants.PREF_PRESET_NAME + i, presetList.get(i));
        }
        if (chosenPresetName != null)
            editor.putString(Constants.PREF_CHOSEN_PRESET, chosenPresetName);
        editor.putInt(Constants.PREF_PLAYER_NUMBER, playerNum);
        editor.putInt(Constants.PREF_CHOSEN_CARD, cardTheme);
        editor.putString(Constants.PREF_DIFFICULTY, difficulty);
        editor.putBoolean(Constants.PREF_SOUND, isSound);
        // commit() writes synchronously, so the values are stored before the GetInternalData call
        // that follows.
        editor.commit();
        GetInternalData.getInternalPreference(this, getString(R.string.app_name));
    }
    
    @Override
    public void  onBackPressed() {
        // Back is refused while preset photos are still being copied; otherwise isReturning is set
        // so onStop keeps the music running.
        if (layoutLoading.getVisibility() == View.VISIBLE)
            Toast.makeText(this, R.string.label_loading_pack, Toast.LENGTH_SHORT).show();
        else {
            isReturning = true;
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored during the photo copy, so the preset row and the chosen name don't
        // change under the background task.
        if (layoutLoading.getVisibility() == View.VISIBLE) return;
        
        switch (v.getId()) {
        case R.id.btn_sound:
            if (isSound) {
                isSound = false;
                btnSound.setBackgroundResource(R.drawable.btn_sound_off);
                try {
                    BGMController.getInstance(getApplicationContext(), R.raw.bgm).stop();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                isSound = true;
                btnSound.setBackgroundResource(R.drawable.btn_sound_on);
                BGMController.getInstance(getApplicationContext(), R.raw.bgm).play();
            }
            break;
        case R.id.card_item_1: 
            cardTheme = 1;  
            setCardUI();
            break;
        case R.id.card_item_2: 
            cardTheme = 2; 
            setCardUI();
            break;
        case R.id.card_item_3: 
            cardTheme = 3;
            setCardUI();
            break;
        case R.id.card_item_4: 
            cardTheme = 4;
            setCardUI();
            break;
        case R.id.btn_add_preset:
            // Counts user items by walking from position 1 to the first child that is not a
            // PresetItem, which is the add button; for example, [default, A, B, add, slot] gives
            // 2.
            int cnt = 0;
            for (int i=1; i<layoutPreset.getChildCount(); i++) {
                View item = layoutPreset.getChildAt(i);
                if (!(item instanceof PresetItem))
                    break;
                cnt++;
            }
            if (cnt < Constants.PRESET_MAX)
                addDialog.show();
            else 
                Toast.makeText(this, "You can't make a preset any more.", Toast.LENGTH_SHORT).show();
            break;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared on any result, including a cancel, so later stops behave normally again.
        isSelecting = false;
        // RESULT_MULTIPLE_GALLERY is the request code sent from the add dialog.
        if (requestCode == Constants.RESULT_MULTIPLE_GALLERY && resultCode == RESULT_OK) {
            // The picker returns the chosen files' paths in the "all_path" extra, and each path
            // becomes a CustomGallery that holds only that path.
            String[] all_path = data.getStringArrayExtra("all_path");
    
            ArrayList<CustomGallery> dataT = new ArrayList<CustomGallery>();
    
            for (String string : all_path) {
                CustomGallery item = new CustomGallery();
                item.sdcardPath = string;
    
                dataT.add(item);
            }
            
            // The new preset takes the name typed in the add dialog and becomes the chosen preset.
            chosenPresetName = editPresetName.getText().toString();
            
            // Photos are copied off the main thread. The overlay shown in onPreExecute blocks
            // clicks, preset taps and back until onPostExecute hides it, so chosenPresetName stays
            // fixed while doInBackground reads it.
            new AsyncTask<ArrayList<CustomGallery>,Void,Void>() {

                @Override
                protected void onPreExecute() {
                    layoutLoading.setVisibility(View.VISIBLE);
                }
                
                @Override
                protected Void doInBackground(ArrayList<CustomGallery>... params) {
                    
                    File savePresetDir = new File(Constants.EXTERNAL_DIR_PATH, chosenPresetName);
                    // mkdirs also creates the base directory if it is missing. inSampleSize 2
                    // decodes each photo at half width and half height, a quarter of the pixels.
                    savePresetDir.mkdirs();
                    BitmapFactory.Options opt   = new BitmapFactory.Options();
                    opt.inSampleSize            = 2;

                    int i=0;
                    // 선택한 사진을 축소해서 preset 폴더에 jpg로 저장한다.
                    for (CustomGallery item : params[0]) {
                        // Files are numbered 0.jpg, 1.jpg and so on in pick order; i advances only
                        // after the file exists, so if createNewFile throws, the next photo reuses
                        // that number.
                        File   saveFile  = new File(savePresetDir, i + ".jpg");
                        
                        try {
                            if (!saveFile.exists()) {
                                saveFile.createNewFile();
                            }
                            i++;
                            
                            FileOutputStream fos= new FileOutputStream(saveFile);
                            Bitmap  img = BitmapFactory.decodeFile(item.sdcardPath, opt);
                            // A photo that can't be decoded is saved as a blank image.
                            if (img == null) img = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                            // Quality 100 is JPEG's highest setting; the bitmap is recycled right
                            // after so its pixels are freed before the next decode.
                            img.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            img.recycle();
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    return null;
                }
                
                @Override
                protected void onPostExecute(Void params) {
                    layoutLoading.setVisibility(View.GONE);
                    Toast.makeText(SettingActivity.this, R.string.label_complete_photo, Toast.LENGTH_SHORT).show();
                }
            }.execute(dataT);
            
            int requestIndex    = 0;
            // Finds the add button's position; the new item is inserted there, which pushes the
            // button one slot to the right.
            for (int i=layoutPreset.getChildCount()-1; i>0; i--) {
                View v  = layoutPreset.getChildAt(i);
                if (v.equals(btnAddPreset)) {
                    requestIndex= i;
                }
            }
            
            PresetItem  item    = new PresetItem(this);
            // The index equals the insert position, matching the positions callback compares
            // against.
            item.setIndex(requestIndex);
            item.setCallback(this);
            item.setText(chosenPresetName);
            layoutPreset.addView(item, requestIndex);
            presetList.add(chosenPresetName);
            // Clears every choose mark and counts user items, leaving out the default at position
            // 0, then marks only the new item.
            int pItemNum = 0;
            
            int cnt = layoutPreset.getChildCount();
            for (int i=0; i<cnt; i++) {
                View v  = layoutPreset.getChildAt(i);
                if (v instanceof PresetItem) {
                    PresetItem pItem    = (PresetItem)v;
                    pItem.hideBtnChoose();
                    if (i != 0) pItemNum++;
                }
            }
            
            item.showBtnChoose();
            // At PRESET_MAX items the add button is hidden; otherwise the last child is removed so
            // the row keeps its length. For example, [default, A, add, slot, slot] becomes
            // [default, A, B, add, slot, slot] after the insert, cnt is 6, and position 5 is
            // dropped.
            if (pItemNum == Constants.PRESET_MAX) {
                btnAddPreset.setVisibility(View.GONE);
            }
            else {
                layoutPreset.removeViewAt(cnt-1);
            }
        }
        // Runs for every result, so the add dialog opens empty next time.
        editPresetName.setText("");
    }
    
    /**
     * Accepts only the directory entry whose name equals chosenPresetName, and accepts nothing
     * while that name is null.
     */
    FilenameFilter  nameFilter  = new FilenameFilter() {
        
        @Override
        public boolean accept(File dir, String filename) {
            if (chosenPresetName != null 
                    && filename.equals(chosenPresetName))
                    return true;
            else return false;
        }
    };

    @Override
    public void callback(int which, int index) {
        // Receives preset taps as (which, index), where index is the item's layout position; taps
        // are dropped during the photo copy.
        if (layoutLoading.getVisibility() == View.VISIBLE) return;
        
        int     count   = layoutPreset.getChildCount();
        switch (which) {
        case CLICK_BODY:
            // Marks the tapped item as chosen and clears the mark on every other item; the loop
            // stops before the last child and skips any child that is not a PresetItem.
            for (int i=0; i<count-1; i++) {
                View    v   = layoutPreset.getChildAt(i);
                if (v instanceof PresetItem) {
                    PresetItem item = (PresetItem)v;
                    if (i == index) {
                        item.showBtnChoose();
                        chosenPresetName    = item.getText().toString();
                    }
                    else {
                        item.hideBtnChoose();
                    }
                }
            }
            break;
        case CLICK_DELETE:
            // Deletion happens only after the confirm dialog, and the index waits in deleteIndex
            // until then.
            deleteIndex = index;
            deleteDialog.show();
            break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (dialog.equals(addDialog)) {
            switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                String presetName   = editPresetName.getText().toString();
                if (presetName.length() == 0)
                    Toast.makeText(this, "Write a preset name.", Toast.LENGTH_SHORT).show();
                else {
                    // Set before leaving so onStop keeps the music playing while the picker is
                    // open; onActivityResult clears it.
                    isSelecting = true;
                    Intent intent = new Intent(this, CustomGalleryActivity.class);
                    intent.setAction("luminous.ACTION_MULTIPLE_PICK");
                    startActivityForResult(intent, Constants.RESULT_MULTIPLE_GALLERY);
                }
                break;
            }
        }
        else if (dialog.equals(deleteDialog)) {
            int     count   = layoutPreset.getChildCount();
            switch (which) {
            // Items after the deleted one are renumbered down by one before its view is removed,
            // so their indexes match the positions they move into; the ClassCastException raised
            // at the add button ends the loop.
            case DialogInterface.BUTTON_POSITIVE:
                // index 조정
                for (int i=(deleteIndex+1); i<count-1; i++) {
                    try {
                        PresetItem item = (PresetItem) layoutPreset.getChildAt(i);
                        item.setIndex(i-1);
                    }
                    catch (ClassCastException e) {
                        break;
                    }
                }
                
                // 기록 삭제
                PresetItem deletedItem  = (PresetItem) layoutPreset.getChildAt(deleteIndex);
                // Only the first matching name is removed from presetList.
                String deletedPresetName= deletedItem.getText().toString();
                for (int i=0; i<presetList.size(); i++) {
                    if (deletedPresetName.equals(presetList.get(i))) {
                        presetList.remove(i);
                        break;
                    }
                }
                // Deleting the chosen preset hands the choice back to the default item at position
                // 0.
                if (deletedItem.isShownBtnChoose()) {
                    PresetItem  defaultPreset   = (PresetItem) layoutPreset.getChildAt(0);
                    defaultPreset.showBtnChoose();
                    chosenPresetName            = defaultPreset.getText().toString();
                }

                // 해당 preset 삭제
                File deletedFile    = new File(Constants.EXTERNAL_DIR_PATH, deletedPresetName);
                // The preset folder is emptied file by file before the folder itself is deleted,
                // because File.delete only removes an empty directory.
                if (deletedFile.exists()) {
                    File [] files   = deletedFile.listFiles();
                    for (File file : files) file.delete();
                    deletedFile.delete();
                }
                layoutPreset.removeViewAt(deleteIndex);
                // Reset to -1 once the delete is handled.
                deleteIndex = -1;
                
                // preset 추가 버튼 비 가시화 여부 판단
                if (btnAddPreset.getVisibility() == View.GONE)
                    btnAddPreset.setVisibility(View.VISIBLE);
                
                // dummy뷰 조정
                int cnt = layoutPreset.getChildCount();
                // Removes every empty slot and counts the remaining user items, then appends
                // PRESET_MAX - amount - 1 new slots, the same count onCreate uses; for example,
                // one remaining item gives PRESET_MAX - 2 slots.
                int amount  = 0;
                for (int i=1; i<cnt; i++) {
                    View v    = layoutPreset.getChildAt(i);
                    if (v instanceof PresetItem) amount++;
                    else if (v instanceof DummyView) 
                        layoutPreset.removeView(v);
                }
                
                cnt = Constants.PRESET_MAX - amount - 1;
                for (int i=0; i<cnt; i++) {
                    DummyView dv = new DummyView(this);
                    layoutPreset.addView(dv);
                }
                break;
                
            // Cancel only logs, and deleteIndex keeps its value until the next delete tap
            // overwrites it.
            case DialogInterface.BUTTON_NEGATIVE:
                Log.i("TAG", "11");
                break;
            }
        }
    }
    
    /**
     * Empty placeholder slot drawn with the empty deck background, used to pad the preset row to a
     * fixed length.
     */
    class DummyView extends View {
        
        public DummyView(Context context) {
            super(context);
            setBackgroundResource(R.drawable.bg_deck_item_empty);
        }
        
        /**
         * Layout for the slots added in onCreate: full width, content height, centered
         * horizontally.
         */
        public LinearLayout.LayoutParams generateParams() {
            LinearLayout.LayoutParams    params  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity  = Gravity.CENTER_HORIZONTAL;
            return params;
        }
    }

    /**
     * When the primary banner fails to load, a fallback banner is built from its own unit id and
     * placed in the same container with the primary's layout params, and the primary is hidden.
     */
    private class AdmobListener extends AdListener {
        
        @Override
        public void onAdFailedToLoad(int errorCode) {
            CaulyAdInfo adInfo  = new CaulyAdInfoBuilder(SettingActivity.this.getString(R.string.banner_ad_unit_id_cauly))
                                        .effect("FadeIn")
                                        .bannerHeight("Fixed")
                                        .build();
            viewAdAlter = new CaulyAdView(SettingActivity.this);
            viewAdAlter.setAdInfo(adInfo);
            viewAdAlter.reload();
            layoutAdSetting.addView(viewAdAlter, viewAd.getLayoutParams());
            viewAd.setVisibility(View.GONE);
        }
    }

}
