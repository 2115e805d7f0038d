/*
 * Shop tab screen that downloads the mobile menu as JSON, caches it and shows each entry as a
 * banner image; tapping a banner dispatches on its menu_type to another activity or to a category
 * list that replaces the banners. onCreate creates the adapter and requests the menu.
 * didThreadPost routes each response by its key: "menu" goes through setupMenuList into
 * makeScreen, and "search_cnt" opens the results only if the count is above zero. dataList holds
 * the parsed menu, and the banner tags are indexes into it. catList stays in step with the
 * category adapter's rows, so a clicked row position indexes both.
 */
package com.calladex.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ProductsActivity extends BaseActivity {
	private static final boolean bUseStaging = false;
	/**
	 * Top-level menu entries in server order; banners store their index here as a string tag.
	 */
	private List<ProductItem> dataList = new ArrayList<ProductItem>();
	/**
	 * One entry per row added to adp, in the same order, so a list position from a click is also a
	 * catList index.
	 */
	private List<CategoryItem> catList = new ArrayList<CategoryItem>();
	private List<ColoredListItem> catItemList = new ArrayList<ColoredListItem>();
	private EditText searchBox;
	private ColoredListItemAdapter adp;
	private SharedPreferences sharedPrefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_products);
		baseSetup();
		setupTabBar();
		showBackButton(true);
		activateBackButton();
		activateCartButton();
		activateWishListButton();
		loadCachedWishList();
		highLightTabIcon(R.id.bottom_product_button);
		
		// The adapter must exist before makeCategoryList runs, because insertCategoryItem adds
		// rows to it directly.
		adp = new ColoredListItemAdapter(thisActivity, R.layout.singleline_row, catItemList);
		((ListView)findViewById(R.id.category_list)).setAdapter(adp);
		((ListView)findViewById(R.id.category_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header rows have type "header" and fall through without action; only "item" rows
				// navigate.
				CategoryItem ci = catList.get(position);
				if (ci.type.equals("item")) {
					String url = ci.url;
					while (url.charAt(0) == '/') url = url.substring(1);
					String[] uSplit = url.split("/");
					if (uSplit[0].equals("products")) {
						// features_list and concerns_list rows open an option list built from
						// segment 2; every other products path is read as filter, options and an
						// optional category.
						if (uSplit[1].equals("features_list")) {
							Intent intent = new Intent(thisActivity, ProductOptListActivity.class);
							intent.putExtra("loadURL", "/api/features_list/"+uSplit[2]+"/");
							intent.putExtra("imagePrefix", "features_m_image");
							intent.putExtra("Option", "features");
							startActivity(intent);
						} else if (uSplit[1].equals("concerns_list")) {
							Intent intent = new Intent(thisActivity, ProductOptListActivity.class);
							intent.putExtra("loadURL", "/api/concerns_list/"+uSplit[2]+"/");
							intent.putExtra("imagePrefix", "concerns_m_image");
							intent.putExtra("Option", "concerns");
							startActivity(intent);
						} else {
							Intent intent = new Intent(thisActivity, ProductListActivity.class);
							intent.putExtra("filter", uSplit[1]);
							intent.putExtra("options", uSplit[2]);
							if (uSplit.length > 3)
								intent.putExtra("category", uSplit[3]);
							startActivity(intent);
						}
					}
				}
			}
		});
		
		searchBox = (EditText)findViewById(R.id.search_text);
		searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    // A null event means a soft keyboard action button; a hardware or multi-line enter
			    // arrives as IME_NULL with a real KeyEvent.
			    if (event == null) {
			      if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
			        // Capture soft enters in a singleLine EditText that is the last EditText.
			    	  DoSearch();
			      } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
			        // Capture soft enters in other singleLine EditTexts
			    	  DoSearch();
			      } else {
			        return false;  // Let system handle all other null KeyEvents
			      }
			    } else if (actionId == EditorInfo.IME_NULL) {
			      // Capture most soft enters in multi-line EditTexts and all hard enters.
			      // They supply a zero actionId and a valid KeyEvent rather than
			      // a non-zero actionId and a null event like the previous cases.
			      if (event.getAction() == KeyEvent.ACTION_DOWN && 
			              event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			        // We capture the event when key is first pressed.
			    	  DoSearch();
			      } else {
			        return true;  // We consume the event when the key is released.
			      }
			    } else {
			      // We let the system handle it when the listener
			      // is triggered by something that wasn't an enter.
			      return false; 
			    }

			    return true;
			  }
			
		});
		// Private preferences file named after the package.
		sharedPrefs = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
		
		// The busy cover stays up until didThreadPost handles the "menu" key and hides it.
		showBusyCover();
		doPost(kAPIPath("/api/get_mobile_menu/"), "menu");
	}
	
	private String kAPIPath(String path) {
		String strBase = System.getProperty("storePath", "https://www.store.example/");
		if (strBase.charAt(strBase.length()-1) != '/') strBase = strBase + "/";
		if (path.charAt(0) == '/') path = path.substring(1);
		return strBase + path;
	}
	
	/**
	 * Asks only for a result count (cnt_only=1); didThreadPost opens the result list under
	 * "search_cnt" when that count is positive. The query text is URI-encoded before it is posted.
	 */
	private void DoSearch() {
    	showBusyCover();
    	List<String> postList = new ArrayList<String>();
    	postList.add("search="+Uri.encode(searchBox.getText().toString()));
    	postList.add("cnt_only=1");
    	doPost(defaultValues.kAPIPath("/api/products_search/"), postList, "search_cnt");
    }
	
	@Override
	public void onBackPressed() {
		// Back first closes an open category list and restores the banners; only when no list is
		// open does it leave the screen.
		if (findViewById(R.id.category_list).getVisibility() == View.VISIBLE) {
			findViewById(R.id.category_list).setVisibility(View.GONE);
			findViewById(R.id.products_list_container).setVisibility(View.VISIBLE);
		} else
			super.onBackPressed();
	}

	/**
	 * One menu entry. Only APP_TOP entries fill smenu with sub-entries; the others use the
	 * keyword, feature and concern fields instead.
	 */
	private class ProductItem {
		public long id;
		public String menu_type;
		public String menu_keywords;
		/**
		 * Results of splitting on commas; an empty server string yields a single empty element,
		 * not an empty array.
		 */
		public String[] menu_features;
		public String[] menu_concerns;
		public List<ProductItem> smenu;
		public String menu_product_ids;
		public String menu_content_title;
		public ProductItem() {
			id = 0;
			menu_type = "";
			menu_keywords = "";
			menu_features = null;
			menu_concerns = null;
			smenu = null;
			menu_product_ids = "";
			menu_content_title = "";
		}
	};
	
	/**
	 * One category list row; url stays empty when the row is built with an empty value, as header
	 * rows are.
	 */
	private class CategoryItem {
		public String url;
		public String type;
		public String title;
		public boolean bOdd;
		
		public CategoryItem() {
			url = "";
			type = "";
			title = "";
			bOdd = false;
		}
	}
	
	/**
	 * Handles taps on banners in an APP_TOP strip, where the tag is the sub-menu index. It acts
	 * only when the first dataList entry is APP_TOP, and a tag that does not parse is silently
	 * ignored.
	 */
	private View.OnClickListener topmenuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ProductItem p = dataList.get(0);
			if (p.menu_type.equals("APP_TOP")) {
				try {
					int idx = Integer.parseInt((String)v.getTag());
					processMenuItem(p, idx);
				} catch (Exception e) {}
			}
		}
	};
	
	/**
	 * Chooses the navigation target from menu_type. The meaning of idx depends on the caller: a
	 * dataList index for plain banners, a sub-menu index for APP_TOP. A non-CAT sub-entry is
	 * handled by recursing with idx 0.
	 */
	private void processMenuItem(ProductItem p, int idx) {
		if (p.menu_type.equals("CAT"))
			makeCategoryList(dataList.get(idx));
		else if (p.menu_type.equals("BRAND")) {
			// The brand list is read from the local cache, keyed by its API URL, and handed to the
			// next screen as a JSON string.
			mJSONObject brand_list = cacheTools.getJSONObject(thisActivity, defaultValues.kAPIPath("/api/brand_list/"));
			Intent intent = new Intent(thisActivity, ProductOptListActivity.class);
			intent.putExtra("loadData", brand_list.getArray("brands").toString());
			intent.putExtra("title", "所有品牌");
			intent.putExtra("imagePrefix", "brand_logo");
			intent.putExtra("nameKey", "");
			intent.putExtra("idKey", "id");
			intent.putExtra("Option", "brand");
			intent.putExtra("OptionKey", "id");
			intent.putExtra("noBackground", true);
			startActivity(intent);
			
		} else if (p.menu_type.equals("APP_TOP")) {
			ProductItem pItem = p.smenu.get(idx);
			if (pItem.menu_type.equals("CAT"))
				makeCategoryList(pItem);
			else
				processMenuItem(pItem, 0);
		} else if (p.menu_type.equals("CONTENT")) {
			String strKeyword = p.menu_keywords;
			// A keyword that starts with "/" is a site path. "/products/d/x/123" gives dirs
			// ["d","x","123"] and opens product 123. Other paths under /products/ become list
			// filters, and any other path opens in the browser.
			if (strKeyword.charAt(0)=='/') {
				if (strKeyword.startsWith("/products/")) {
					String path = strKeyword.substring("/products/".length());
					String[] dirs = path.split("/");
					if (dirs[0].equals("d")) {
						Intent intent = new Intent(thisActivity, ProductDetailActivity.class);
						intent.putExtra("product_id", Integer.parseInt(dirs[2]));
						startActivity(intent);
					} else {
						Intent intent = new Intent(thisActivity, ProductListActivity.class);
						intent.putExtra("filter", dirs[0]);
						// Brand paths take options from the third segment, e.g. "brand/abc/7"
						// gives options "7". Other filters take options and category from segments
						// 1 and 2, e.g. "tags/sale/skin".
						if (dirs[0].equals("brand")) {
							if (dirs.length>2)
								intent.putExtra("options", dirs[2]);
						} else {
							if (dirs.length>1)
								intent.putExtra("options", dirs[1]);
							if (dirs.length>2)
								intent.putExtra("category", dirs[2]);
						}
						startActivity(intent);
					}
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW);
			    	i.setData(Uri.parse(defaultValues.kAPIPath(strKeyword)));
			    	startActivity(i);
				}
			} else {
				// A keyword without a leading slash names a promotion category.
				Intent intent = new Intent(thisActivity, PromotionActivity.class);
				intent.putExtra("title", p.menu_content_title);
				intent.putExtra("category_name", strKeyword);
				intent.putExtra("from_shop_tab", 1);
				if (strKeyword.equals("new_promo")) intent.putExtra("rectangle_banner", 1);
				startActivity(intent);
			}
		} else if (p.menu_type.equals("PRODUCTS")) {
			Intent intent = new Intent(thisActivity, ProductListActivity.class);
			intent.putExtra("product_ids", p.menu_product_ids);
			intent.putExtra("title", p.menu_keywords);
			startActivity(intent);
		} else {
			// CONCERN, FEATURES and TAG map to a list filter; any other type sends only the
			// options keyword, with no filter.
			Intent intent = new Intent(thisActivity, ProductListActivity.class);
			if (p.menu_type.equals("CONCERN")) {
				intent.putExtra("filter", "concerns");
			} else if (p.menu_type.equals("FEATURES")) {
				intent.putExtra("filter", "features");
			} else if (p.menu_type.equals("TAG")) {
				intent.putExtra("filter", "tags");
			}
			intent.putExtra("options", p.menu_keywords);
			startActivity(intent);
		}
	}
	
	private View.OnClickListener productDetails = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The tag is the banner's index in dataList, set in makeScreen.
				int idx = Integer.parseInt((String)v.getTag());
				ProductItem p = dataList.get(idx);
				processMenuItem(p, idx);
			} catch (Exception e) {}
		}
	};
	
	/**
	 * Adds one row to both catList and the adapter. An empty key defaults to "category", an empty
	 * value leaves url empty, and a non-empty prices value is passed as an extra argument. Headers
	 * are centered with their own color; item rows alternate between two colors according to bOdd.
	 */
	private void insertCategoryItem(String key, String value, String type, String title, boolean bOdd, String prices) {
		CategoryItem ci = new CategoryItem();
		if (key.length()<=0) key = "category";
		if (value.length()>0) {
			if (prices.length()>0) {
				ci.url = defaultValues.productCategoryList(key, uriencode(value), prices);
			} else {
				ci.url = defaultValues.productCategoryList(key, uriencode(value));
			}
		}
		ci.type = type;
		ci.title = title;
		ci.bOdd = bOdd;
		catList.add(ci);
		
		ColoredListItem listItem = new ColoredListItem();
		listItem.Title = title;
		listItem.titleAlign = 0;
		if (type.equals("header")) {
			listItem.backgroundColor = 0xfff7ceca;
			listItem.titleAlign = 1;
		} else if (bOdd) {
			listItem.backgroundColor = 0xfffceded;
		} else {
			listItem.backgroundColor = 0xfff9f9f9;
		}
		adp.add(listItem);
	}
	
	private void makeCategoryList(ProductItem p) {
		catList.clear();
		adp.clear();
		// Fixed leading rows: all products for the entry's keyword, then a "tags" row whose extra
		// argument is the entry's keyword.
		insertCategoryItem("", p.menu_keywords, "item", "所有產品", false, "");
		insertCategoryItem("tags", "藥劑師推薦", "item", "藥劑師推薦", true, p.menu_keywords);
		insertCategoryItem("", "", "header", "按功能分類", false, "");
		boolean bOdd = false;
		// An empty field splits to one empty entry, which gives no row.
		if (p.menu_features.length>0 && p.menu_features[0].length()>0) {
			for (int i=0;i<p.menu_features.length;i++) {
				bOdd = !bOdd;
				String s = p.menu_features[i];
				insertCategoryItem("features", s, "item", s, bOdd, p.menu_keywords);
			}
		}
		insertCategoryItem("features_list", p.menu_keywords, "item", "🏷 全部功能", !bOdd, "");
		
		insertCategoryItem("", "", "header", "按關注問題分類", false, "");
		bOdd = false;
		if (p.menu_concerns.length>0 && p.menu_concerns[0].length()>0) {
			for (int i=0;i<p.menu_concerns.length;i++) {
				bOdd = !bOdd;
				String s = p.menu_concerns[i];
				insertCategoryItem("concerns", s, "item", s, bOdd, p.menu_keywords);
			}
		}
		insertCategoryItem("concerns_list", p.menu_keywords, "item", "🏷 全部關注問題", !bOdd, "");
		
		
		// The category list then replaces the banner container, and onBackPressed reverses this.
		adp.notifyDataSetChanged();
		findViewById(R.id.category_list).setVisibility(View.VISIBLE);
		findViewById(R.id.products_list_container).setVisibility(View.GONE);
	}
	
	private void makeScreen() {
		LinearLayout topLayout = (LinearLayout)findViewById(R.id.products_list);
		topLayout.removeAllViews();
		
		// Banner height is one tenth of the parent's measured height. Before layout that is 0, so
		// screen height is used instead: 1920 px gives 192.
		int bannerHeight = ((View)topLayout.getParent()).getMeasuredHeight();
		bannerHeight = bannerHeight / 10;
		if (bannerHeight<=0) bannerHeight = getResources().getDisplayMetrics().heightPixels / 10;
		
		for (int i=0;i<dataList.size();i++) {
			ProductItem p = dataList.get(i);
			if (p.menu_type.equals("APP_TOP")) {
				LinearLayout linLayout = new LinearLayout(thisActivity);
				linLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				linLayout.setOrientation(LinearLayout.HORIZONTAL);
				topLayout.addView(linLayout);
				
				// Sub-banners share the row equally through weight 1, and each is tagged with its
				// sub-menu index j.
				for (int j=0;j<p.smenu.size();j++) {
					ProductItem subItem = p.smenu.get(j);
					ImageView imageView = new ImageView(thisActivity);
					imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight, 1.0f));
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					linLayout.addView(imageView);
					imageView.setTag(Integer.toString(j));
					imageView.setOnClickListener(topmenuClick);
					// Each image is fetched on its own thread from a URL built from the item id.
					new Thread(new setImageInThread(imageView, kAPIPath("/megamenu_app_banner/"+subItem.id+"/menu.jpg"))).start();
				}
			} else {
				ImageView imageView = new ImageView(thisActivity);
				imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				topLayout.addView(imageView);
				imageView.setTag(Integer.toString(i));
				imageView.setOnClickListener(productDetails);
				new Thread(new setImageInThread(imageView, kAPIPath("/megamenu_banner/"+p.id+"/menu.jpg"))).start();
			}
		}
		
		
		
	}
	
	/**
	 * Parses into tmpList and swaps it into dataList only after every entry has been read, then
	 * redraws the banners. APP_TOP children come from the "menus" array.
	 */
	private void setupMenuList(mJSONObject json) {
		List<ProductItem> tmpList = new ArrayList<ProductItem>();
		
		mJSONArray mobileMenu = json.getArray("mobile_menu");
		for (int i=0;i<mobileMenu.length();i++) {
			mJSONObject mobj = mobileMenu.getObject(i);
			ProductItem p = new ProductItem();
			p.id = mobj.getLong("id");
			p.menu_type = mobj.getString("menu_type");
			if (p.menu_type.equals("APP_TOP")) {
				mJSONArray subMenus = mobj.getArray("menus");
				p.smenu = new ArrayList<ProductItem>();
				for (int j=0;j<subMenus.length();j++) {
					mJSONObject subMenu = subMenus.getObject(j);
					ProductItem subItem = new ProductItem();
					subItem.id = subMenu.getLong("id");
					subItem.menu_type = subMenu.getString("menu_type");
					// The server keys are singular ("menu_keyword", "menu_concern") although the
					// fields are plural.
					subItem.menu_keywords = subMenu.getString("menu_keyword");
					subItem.menu_features = subMenu.getString("menu_features").split(",");
					subItem.menu_concerns = subMenu.getString("menu_concern").split(",");
					// Product ids are copied only when present and non-empty, so the default empty
					// string otherwise remains.
					if (subMenu.has("menu_product_ids") && subMenu.getString("menu_product_ids").length()>0) {
						subItem.menu_product_ids = subMenu.getString("menu_product_ids");
					}
					if (subMenu.has("menu_content_title")) {
						subItem.menu_content_title = subMenu.getString("menu_content_title");
					}
					p.smenu.add(subItem);
				}
			} else {
				p.menu_keywords = mobj.getString("menu_keyword");
				p.menu_features = mobj.getString("menu_features").split(",");
				p.menu_concerns = mobj.getString("menu_concern").split(",");
				if (mobj.has("menu_product_ids") && mobj.getString("menu_product_ids").length()>0) {
					p.menu_product_ids = mobj.getString("menu_product_ids");
				}
				if (mobj.has("menu_content_title")) {
					p.menu_content_title = mobj.getString("menu_content_title");
				}
			}
			tmpList.add(p);
		}
		
		dataList.clear();
		dataList.addAll(tmpList);
		makeScreen();
	}
	
	@Override
	public void didThreadPost(String sResponse, String key) {
		// A non-empty response with status success and count above 0 starts the result list
		// through runOnUiThread, which also hides the busy cover; every other case shows the
		// no-results message.
		if (key.equals("search_cnt")) {
			boolean bFound = false;
			if (sResponse.length()>0) {
				mJSONObject json = new mJSONObject(sResponse);
				if (json.getString("status").equals("success")) {
					if (json.getInt("count")>0) {
						bFound = true;
						runOnUiThread(new Runnable() {
							public void run() {
								Intent intent = new Intent(thisActivity, ProductListActivity.class);
						    	intent.putExtra("search_products", searchBox.getText().toString());
						    	startActivity(intent);
						    	hideBusyCover();
							}
						});
					}
				}
			}
			if (!bFound) {
				this.popupMessage("沒有符合的搜尋結果");
				hideBusyCover();
			}
			
		} else if (key.equals("menu")) {
			boolean bComplete = false;
			if (sResponse.length()>0) {
				mJSONObject json = new mJSONObject(sResponse);
				if (json.getString("status").equals("success")) {
					// The successful response is cached under its URL before the screen is built,
					// so that a later failed request can fall back to it.
					cacheTools.writeFile(thisActivity, sResponse, kAPIPath("/api/get_mobile_menu/"));
					setupMenuList(json);
					bComplete = true;
					hideBusyCover();
				}
			}
			// If neither the response nor the cache has status success, the busy cover is still
			// hidden, leaving the empty menu.
			if (!bComplete) {
				// Fall back to the cached menu when the request failed
				if (cacheTools.fileExist(thisActivity, kAPIPath("/api/get_mobile_menu/"))) {
					mJSONObject json = cacheTools.getJSONObject(thisActivity, kAPIPath("/api/get_mobile_menu/"));
					if (json.getString("status").equals("success")) {
						setupMenuList(json);
						hideBusyCover();
					}
				}
				hideBusyCover();
			}
		}
	}
}
