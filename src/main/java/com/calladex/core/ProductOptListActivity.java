/*
 * Shows a two-column grid of tappable option tiles, each an image with an optional caption, and
 * opens the product list filtered by the tapped option. onCreate picks the data source from the
 * intent. A "loadURL" extra starts a background post whose reply reaches didThreadPost. A
 * "loadData" extra carries a JSON array that is drawn at once. Both paths end in makeMainScreen,
 * which reads data_list and the key fields set beforehand. itemClick reads the same list through
 * the index stored in each tile's tag.
 */
package com.calladex.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ProductOptListActivity extends BaseActivity  {

    private SharedPreferences prefs;
    /**
     * Stays null until the intent or the web reply fills it; makeMainScreen draws nothing while it
     * is null.
     */
    private mJSONArray data_list = null;
    /**
     * Field names read from each record; an empty nameKey means tiles get no caption and the image
     * URL ends at the id folder.
     */
    private String nameKey = "", idKey = "";
    private String imagePathPrefix = "";
    /**
     * When false, images are drawn at width / 2.6 tall instead of square.
     */
    private boolean bImageInSquare = false;
    /**
     * In a plain list each entry is a bare string that serves as id, caption and click value at
     * once.
     */
    private boolean bPlainList = false;
    /**
     * OptionTag is forwarded as the "filter" extra; OptionKey names the record field sent as
     * "options" on click.
     */
    private String OptionTag = "", OptionKey = "";
    private boolean bNoBackgroundColor = false;
    private boolean bDataFromWeb = false;

    private String title = "", apiPath = "";
    /**
     * Only the web reply sets this, so inline-data screens pass an empty category on click.
     */
    private String categoryName="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shopview);


        baseSetup();
        setHeaderTitle("");
        showBackButton(true);
        activateBackButton();
        activateWishListButton();
        loadCachedWishList();
        activateCartButton();
        setupTabBar();
        highLightTabIcon(R.id.bottom_product_button);


        prefs = getSharedPreferences(
                    getPackageName(), Context.MODE_PRIVATE);

        // Web mode uses fixed record keys, and the plain, square and no-background flags keep
        // their false defaults.
        if(getIntent().hasExtra("loadURL")){
            bDataFromWeb = true;
            nameKey = "code";
            idKey = "id";
            OptionKey = "code";
            apiPath =  getIntent().getStringExtra("loadURL");
        }else if(getIntent().hasExtra("loadData")){
            data_list = new mJSONArray(getIntent().getStringExtra("loadData"));
            nameKey = getIntent().getStringExtra("nameKey");
            idKey = getIntent().getStringExtra("idKey");
            OptionKey = getIntent().getStringExtra("OptionKey");
            if(getIntent().hasExtra("PlainList")){
                bPlainList = getIntent().getBooleanExtra("PlainList",false);
            }
            if(getIntent().hasExtra("SquareImage")){
                bImageInSquare = getIntent().getBooleanExtra("SquareImage",false);
            }

            if(getIntent().hasExtra("noBackground")){
                bNoBackgroundColor = getIntent().getBooleanExtra("noBackground",false);
            }

            if(getIntent().hasExtra("title")){
                title = getIntent().getStringExtra("title");
            }
        }


        // Read in both modes, unlike the layout flags.
        OptionTag = getIntent().getStringExtra("Option");

        imagePathPrefix = getIntent().getStringExtra("imagePrefix");

        // Hidden again by makeMainScreen, or by didThreadPost when the reply has no usable data.
        showBusyCover();

        if(bDataFromWeb){
            // The reply arrives in didThreadPost tagged "load_list".
            doPost(defaultValues.kAPIPath(apiPath),"load_list");
        }else{
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    makeMainScreen();
                }
            });
        }
    }

    @Override
    public void cleanUpBeforeCloseActivity(){
        super.cleanUpBeforeCloseActivity();

        // Drops every tile row so the grid's views are released when the screen closes.
        ViewGroup vg = (ViewGroup) findViewById(R.id.shop_content);
        vg.removeAllViews();
    }

    @Override
    public void dialogResponse(int tagID, int button) {
        // Tag 1000 is the no-data dialog raised by didThreadPost, so any button on it closes the
        // screen.
        if(tagID == 1000 ){
            finish();


        }

    }

    private void makeMainScreen(){
        hideBusyCover();

        setHeaderTitle(title);

        // Sizing example: with density 2.0 and a width of 1080 px, the gap is 8 px and three gaps
        // total 24 px. Each image is then (1080 − 24) / 2 = 528 px wide, and 528 / 2.6 ≈ 203 px
        // tall when not square.
        float scale = getResources().getDisplayMetrics().density;

        LinearLayout row_holder = (LinearLayout) findViewById(R.id.shop_content);

        int paddingBetweenIcon = Math.round(4.0f * scale);

        int deviceWidth = getResources().getDisplayMetrics().widthPixels;
        int totalPadding = paddingBetweenIcon * 3;
        int imageWidth = (deviceWidth - totalPadding) / 2;

        int imageHeight = imageWidth;
        if(!bImageInSquare){
            imageHeight = (int)(imageHeight / 2.6);
        }


        // The cover and header title are already handled above, so an empty load still leaves a
        // usable screen.
        if(data_list == null) return;



        // 0 means the next tile goes in the left column, 1 means it goes in the right one.
        int itemCount = 0;
        LinearLayout thisRow = new LinearLayout(thisActivity);
        thisRow.setOrientation(LinearLayout.HORIZONTAL);
        thisRow.setPadding(paddingBetweenIcon , paddingBetweenIcon/2 ,
                paddingBetweenIcon , paddingBetweenIcon/2 );

        String id="", product = "";
        mJSONObject product_data;

        for(int i=0; i< data_list.length(); i++){

            if(bPlainList){
                id = data_list.getString(i);
                product = data_list.getString(i);
            }else{

                product_data = data_list.getObject(i);
                id = product_data.getString(idKey);
                product = product_data.getString(nameKey);
            }

            LinearLayout tab = new LinearLayout(thisActivity);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT );
            // The left tile and the final tile get the gap as a right margin; other right-column
            // tiles get none.
            if(itemCount == 0){   //left
                lp1.setMargins(0, 0, paddingBetweenIcon, 0);


            }else if( i == data_list.length()-1){ // last item
                lp1.setMargins(0, 0, paddingBetweenIcon, 0);
            }else{
                lp1.setMargins(0, 0, 0, 0);
            }



            // Equal weights split each row evenly between its two tiles.
            lp1.weight = 1.0f;
            tab.setLayoutParams(lp1);
            tab.setOrientation(LinearLayout.VERTICAL);
            RCRectImageView images = new RCRectImageView(thisActivity);
            images.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,imageHeight));

            images.setCornerRadius(10.0f * scale);

            images.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if(bImageInSquare) images.setClipMethod();

            if(!bNoBackgroundColor) images.setBackgroundResource(R.drawable.ltgray_round10);

            // Example: prefix "opt", id "A 1" and name "Red" give "/opt/A%201/Red.jpg", because
            // Uri.encode escapes each path piece separately.
            String url="";
            if(nameKey.length() > 0){
                url = "/" + imagePathPrefix + "/" + Uri.encode(id) + "/" +
                        Uri.encode(product) + ".jpg";
            }else{
                url = "/" + imagePathPrefix + "/" + Uri.encode(id) + "/";
            }
            // Each image is fetched on its own thread, so tiles appear before their pictures do.
            Thread thread = new Thread(new setImageInThread( images, defaultValues.kAPIPath(url)));
            thread.start();
            tab.addView(images);
            if(nameKey.length() > 0 ){
                //product name
                TextView text = new TextView(thisActivity);
                text.setText(product);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                text.setTextColor(Color.BLACK);

                text.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                text.setPadding(Math.round(8.0f * scale), Math.round(4.0f * scale),
                        Math.round(8.0f * scale), Math.round(4.0f * scale));
                text.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT ));
                tab.addView(text);
            }
            thisRow.addView(tab);

            // The list index is stored as text; itemClick parses it back to find the record.
            tab.setTag(Integer.toString(i));
            tab.setOnClickListener(itemClick);


            // A row is committed to the holder only once its right tile is added; a fresh row then
            // takes the next pair.
            if(itemCount == 1){ //right
                itemCount = 0;
                //add row
                row_holder.addView(thisRow);
                //start a new row
                thisRow = new LinearLayout(thisActivity);
                thisRow.setOrientation(LinearLayout.HORIZONTAL);
                thisRow.setPadding(paddingBetweenIcon , paddingBetweenIcon/2 ,
                        paddingBetweenIcon , paddingBetweenIcon/2 );

            }else{   //left, the next item goes to the right
                itemCount = 1;


            }

        }

        // A leftover single tile gets an empty weighted filler so it keeps half width. For
        // example, 5 items give rows of 2, 2 and 1 plus a filler.
        if(thisRow.getChildCount() > 0){
            //add ending views
            if(thisRow.getChildCount() == 1){  //half view
                TextView halfView = new TextView(thisActivity);

                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                lp2.weight = 1.0f;
                halfView.setLayoutParams(lp2);

                thisRow.addView(halfView);
            }
            row_holder.addView(thisRow);
        }
    }

    private View.OnClickListener itemClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Relies on the tag written in makeMainScreen and on data_list being unchanged since
            // drawing.
            int index = Integer.parseInt((String) v.getTag());

            String value = "";
            if(bPlainList){
                value = data_list.getString(index);
            }else{
                value = data_list.getObject(index).getString(OptionKey);
            }
            Intent thisIntent = new Intent(thisActivity, com.calladex.core.ProductListActivity.class);
            thisIntent.putExtra("filter",OptionTag );
            thisIntent.putExtra("options",value );
            thisIntent.putExtra("category",categoryName );
            startActivity(thisIntent);

        }
    };


    @Override
    public void didThreadPost(String result, String event) {
        // An empty reply or a status other than "success" falls through to hiding the cover and
        // showing dialog 1000.
        if( event.equals("load_list") ){

            if(result.length() > 0){
                mJSONObject jObject = new mJSONObject(result);
                if(jObject.getString("status").equals("success")) {
                    data_list = jObject.getArray("records");
                    // The reply's title serves both as the header text and as the category passed
                    // on click.
                    title = jObject.getString("title");
                    categoryName = jObject.getString("title");
                    makeMainScreen();
                    return;
                }
            }

            hideBusyCover();
            setupDialog("暫時沒有資料可以顯示",1000,1);
        }
    }

}
