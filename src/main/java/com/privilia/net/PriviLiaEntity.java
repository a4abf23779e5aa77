/*
 * Turns parsed JSON objects into plain public-field holders. Each response type has a constructor
 * that takes the top-level JSONObject, copies its scalar fields and passes nested objects and
 * arrays to the constructors of smaller types, so one call builds the whole tree. State (code and
 * messages), Status (an id, name and count triple) and Pagination are shared building blocks used
 * by most responses. Keys read behind an isNull check are optional and leave the field at its Java
 * default, while unguarded keys are required: a missing one throws JSONException out of the
 * top-level constructor and the partial result is lost. Absent or empty arrays mostly leave the
 * list field null rather than empty, and a few types have no JSON constructor and are filled in by
 * other code.
 */
package com.privilia.net;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for the JSON response entities. Every nested type is an inner, non-static class, so
 * code outside this file creates one through an existing PriviLiaEntity, as in entity.new
 * Product(json). Nested parses such as new Status(...) reuse that same enclosing instance.
 * Serializing any entity also writes its enclosing PriviLiaEntity, which is why this outer class
 * must stay Serializable. The serialVersionUID constants are fixed per class. Changing one makes
 * instances serialized under the old value fail to deserialize.
 */
public class PriviLiaEntity implements Serializable{
	/**serialVersionUID 序列号*/
	private static final long serialVersionUID = 8517633545835124349L;
	
	/**获取手机版本信息*/
	public class Version implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8517533545835124349L;
		
		/**
		 * Read without an isNull guard, so state is set after every successful parse and a
		 * response lacking "state" throws before versionInfo or needUpdate are looked at.
		 */
		public State state;//查询状态
		public VersionInfo versionInfo;//版本信息
		/**
		 * Stays false when "needUpdate" is missing or JSON null, so an absent flag is read the
		 * same as an explicit false.
		 */
		public boolean needUpdate;//是否需要更新
		
		public Version(){};
		/**
		 * Only "state" is required. A null or missing "versionInfo" leaves versionInfo null, so
		 * callers must check it for null even when needUpdate is true.
		 */
		public Version(JSONObject subObject) throws JSONException{
			state = new State(subObject.getJSONObject("state"));
			if (!subObject.isNull("versionInfo")) {
				versionInfo = new VersionInfo(subObject.getJSONObject("versionInfo"));
			}
			if (!subObject.isNull("needUpdate")) {
				needUpdate = subObject.getBoolean("needUpdate");
			}
		}
	}
	/**
	 * Built only from Version. Its three keys are required, so a missing one throws JSONException
	 * and aborts the enclosing Version parse as well.
	 */
	public class VersionInfo implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8517533545835124349L;
		public String updateAddress;//版本下载地址
		public String updateInfo;//版本新特性
		public String version;//版本号
		
		public VersionInfo(){};
		public VersionInfo(JSONObject subObject) throws JSONException{
			updateAddress = subObject.getString("updateAddress");
			// Writes the download address to the Android log at error level under the tag
			// updateAddress on every parse. It has no effect on the parsed values.
			Log.e("updateAddress", "====="+updateAddress);
			updateInfo = subObject.getString("updateInfo");
			version = subObject.getString("version");
		}
	}
	/**获取首页商品*/
	public class HomeProduct implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8517533545835124349L;
		
		public State state;//查询状态
		
		/**
		 * Stays null when "apiFragmentList" is missing, JSON null or an empty array, so callers
		 * iterating it must check for null rather than expect an empty list.
		 */
		public List<Product> productList;//商品列表
		
		public HomeProduct(){}
		/**
		 * Each array element goes to Product, whose required keys (id, integerDiscount, listPrice,
		 * manufacturer, salePrice, sellName) make one malformed element throw. That abandons the
		 * whole home page parse instead of skipping the element.
		 */
		public HomeProduct(JSONObject jsonRoot) throws JSONException{
			state = new State(jsonRoot.getJSONObject("state"));
			if (!jsonRoot.isNull("apiFragmentList")) {
				JSONArray apiFragmentList = jsonRoot.getJSONArray("apiFragmentList");
				if (apiFragmentList != null && apiFragmentList.length() != 0) {
					productList = new ArrayList<Product>();
					for (int i = 0; i < apiFragmentList.length(); i++) {
						
						Product product = new Product(apiFragmentList.getJSONObject(i));
						productList.add(product);
					}
				}
			}
			
		}
	}
	/**首页展示数据对象*/
	public class Product implements Serializable {
		/****/
		private static final long serialVersionUID = 8568933539636352149L;
		/**
		 * Null when "author" is absent. The separate authorList below holds the per-name list when
		 * the server sends one.
		 */
		public String author;//作者，
		public int avalibleQuantity;//可购数量，
		/**
		 * Read through getString and Float.parseFloat, so a JSON number 4.5 and the text "4.5"
		 * both give 4.5f. Text that is not numeric throws NumberFormatException, which is not a
		 * JSONException.
		 */
		public float avgRank;//平均分，可能为null
		public String content;//商品简介，可能为null
		public Booking booking;//提前购，可能为null
		/**
		 * Filled from "categories" and, unlike most lists here, becomes an empty list when that
		 * array is present but empty.
		 */
		public List<Status> categories;//二级类别名称列表，
		public int totalComment;//评论总数，可能为null
		public int commentSum;//评论总数（新），可能为null
		/**
		 * Filled from the JSON key "id", not "productId".
		 */
		public long productId;//商品id，
		/**
		 * A float here, while Search and NotifyProductSale store their discount as an int.
		 */
		public float integerDiscount;//折扣率，
		public float listPrice;//定价，
		public String manufacturer;//生产厂家，
		public String productionDate;//出版日期，可能为null
		public List<Promotion> promotions;//促销描述列表，
		public int rankSum;//评论数（新），可能为null
		public float salePrice;//售价，
		public Status saleStatus; //销售状态，
		public String sellName;//名称，
		public String subheading;//副标题，可能为null
		public Status supplyType;//供货方式，可能为null
		
		/**
		 * Parsed from "categoryAllNameList". It stays null when that array is missing or empty.
		 */
		public List<Status> categoryAllName;// 商品多分类
		public Status shop; // 独立店铺
		public String imageUrl; // 商品图片
		public String defaultImageUrl;
		
		/**
		 * Each element is read with getString, so a numeric entry is kept as its text form.
		 */
		public List<String> authorList;
		
		public String coverPath;
		
		public Status sort;
		
		public String promotionInfo;
		
		/**
		 * Optional keys sit behind isNull and keep their Java defaults (null, 0, 0f) when missing
		 * or JSON null. The unguarded reads are required and throw on a missing key. Nested
		 * objects such as saleStatus, supplyType, shop and sort all go through Status, which
		 * itself requires a "name".
		 */
		public Product(JSONObject subObject) throws JSONException{
			if (!subObject.isNull("author")) {
				author = subObject.getString("author");
			}
			if (!subObject.isNull("avalibleQuantity")) {
				avalibleQuantity = subObject.getInt("avalibleQuantity");
			}
			if (!subObject.isNull("avgRank")) {
				avgRank = Float.parseFloat(subObject.getString("avgRank"));
			}
			if (!subObject.isNull("content")) {
				content = subObject.getString("content");
			}
			// A booking value that is present but empty text or the text "null" is skipped,
			// leaving booking null. Any other present value must be a JSON object, or
			// getJSONObject throws.
			if (!subObject.isNull("booking")) {
				String bookingText = subObject.getString("booking");
				if (bookingText != null && !bookingText.equals("") && !bookingText.equals("null")) {
					booking = new Booking(subObject.getJSONObject("booking"));
				}
			}
			// The list is created as soon as the key is present, before the length is known, so an
			// empty JSON array yields an empty list and only a missing or null key yields null.
			if (!subObject.isNull("categories")) {
				categories = new ArrayList<Status>();
				JSONArray jsonCategories = subObject.getJSONArray("categories");
				for (int i = 0; i < jsonCategories.length(); i++) {
					JSONObject json = jsonCategories.getJSONObject(i);
					Status status = new Status(json);
					categories.add(status);
				}
			}
			
			if (!subObject.isNull("totalComment")) {
				totalComment = subObject.getInt("totalComment");
			}
			if (!subObject.isNull("commentSum")) {
				commentSum = subObject.getInt("commentSum");
			}
			// From here on, several reads have no guard: "id", "integerDiscount", "listPrice" and
			// "manufacturer" must exist or JSONException ends the parse. The prices go through
			// Float.parseFloat, so "39.80" and 39.8 both give 39.8f.
			productId = subObject.getLong("id");
			integerDiscount = Float.parseFloat(subObject.getString("integerDiscount"));
			listPrice = Float.parseFloat(subObject.getString("listPrice"));
			manufacturer = subObject.getString("manufacturer");
			if (!subObject.isNull("productionDate")) {
				productionDate = subObject.getString("productionDate");
			}
			// Promotions are kept only when the array has at least one element. Each element must
			// carry both "advert" and "title" or the whole Product fails.
			if (!subObject.isNull("promotions")) {
				JSONArray promotionList = subObject.getJSONArray("promotions");
				if (promotionList != null && promotionList.length() != 0) {
					promotions = new ArrayList<Promotion>();
					for(int j = 0; j < promotionList.length(); j++){
						Promotion promotion = new Promotion(promotionList.getJSONObject(j));
						promotions.add(promotion);
					}
				}
			}
			if (!subObject.isNull("rankSum")) {
				rankSum = subObject.getInt("rankSum");
			}
			// salePrice is required like listPrice. Both are stored as sent and neither is derived
			// from the other or from integerDiscount.
			salePrice = Float.parseFloat(subObject.getString("salePrice"));
			if (!subObject.isNull("saleStatus")) {
				saleStatus = new Status(subObject.getJSONObject("saleStatus"));
			}
			// sellName is required. subheading and supplyType after it are optional.
			sellName = subObject.getString("sellName");
			if (!subObject.isNull("subheading")) {
				subheading = subObject.getString("subheading");
			}
			if (!subObject.isNull("supplyType")) {
				supplyType = new Status(subObject.getJSONObject("supplyType"));
			}
			// Each entry is a full Status, so every entry needs a "name" even though "id" may be
			// absent.
			if (!subObject.isNull("categoryAllNameList")) {
				JSONArray jsonArray = subObject.getJSONArray("categoryAllNameList");
				if (jsonArray != null && jsonArray.length() != 0) {
					categoryAllName = new ArrayList<Status>();
					for(int j = 0; j < jsonArray.length(); j++){
						Status status = new Status(jsonArray.getJSONObject(j));
						categoryAllName.add(status);
					}
				}
			}
			if (!subObject.isNull("shop")) {
				shop = new Status(subObject.getJSONObject("shop"));
			}
			
			if (!subObject.isNull("imageUrl")) {
				imageUrl = subObject.getString("imageUrl");
			}
			if (!subObject.isNull("defaultImageUrl")) {
				defaultImageUrl = subObject.getString("defaultImageUrl");
			}
			
			// The guard checks for a present, non-empty array. A single-element array gives a
			// one-item list.
			if (!subObject.isNull("authorList")) {
				JSONArray jsonArray = subObject.getJSONArray("authorList");
				if (jsonArray != null && jsonArray.length() != 0) {
					authorList = new ArrayList<String>();
					for(int j = 0; j < jsonArray.length(); j++){
						String name = jsonArray.getString(j);
						authorList.add(name);
					}
				}
			}
			if (!subObject.isNull("coverPath")) {
				coverPath = subObject.getString("coverPath");
			}
			if (!subObject.isNull("sort")) {
				sort = new Status(subObject.getJSONObject("sort"));
			}
			if (!subObject.isNull("promotionInfo")) {
				promotionInfo = subObject.getString("promotionInfo");
			}
		}
	}

	/**商品的商品提示*/
	public class Booking implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8968933535565122149L;
		public String presellDescription;//描述信息
		public int stockQuantity;//商品现货数量
		
		public Booking(){};
		/**
		 * Both keys are required. Product calls this only for a non-empty, non-"null" booking
		 * value, so a booking object missing either key aborts the enclosing Product.
		 */
		public Booking(JSONObject subObject) throws JSONException{
			presellDescription = subObject.getString("presellDescription");
			stockQuantity = subObject.getInt("stockQuantity");
		}
	}

	/**商品的促销提示*/
	public class Promotion implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public String advert ;//描述信息
		public String title ;//描述标题
		
		public Promotion(){};
		/**
		 * Both keys are required, and a promotion missing one aborts the Product that lists it.
		 */
		public Promotion(JSONObject subObject) throws JSONException{
			advert = subObject.getString("advert");
			title = subObject.getString("title");
		}
	}
	
	
	/**获取启动页面广告*/
	public class BannnerItem implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8517533545835124349L;
		
		/**
		 * Required, and it decides how "parameters" is read: only the exact, case-sensitive text
		 * "search" fills map, any other type fills parameters.
		 */
		public String type;//类型
		public String imageUrl;//商品图片
		public BannerParams parameters;
		
		/**
		 * Non-null only for "search" banners. For every other type it stays null and parameters
		 * holds the values instead.
		 */
		public HashMap<String, String> map;
		
		public BannnerItem(){}
		/**
		 * The "parameters" object is required in both branches, so a missing or non-object value
		 * throws JSONException. After a successful parse exactly one of map and parameters is
		 * non-null.
		 */
		public BannnerItem(JSONObject subObject) throws JSONException{
			
			type = subObject.getString("type");
			imageUrl = subObject.getString("imageUrl");
			if(type.equals("search"))
			{
				// Search banners keep their parameters as loose string pairs, because parserToMap
				// copies whatever keys arrive instead of picking the fixed set BannerParams reads.
				map = parserToMap(subObject.getJSONObject("parameters"));
			}else{
				parameters = new BannerParams(subObject.getJSONObject("parameters"));
			}
		}
		
		
	}
	
	/**
	 * Copies every top-level key of json into a new HashMap and turns each value into text with
	 * String.valueOf: 12 becomes "12", a nested object becomes its JSON text and a JSON null
	 * becomes "null". An empty object gives an empty map. Map order follows HashMap, not the JSON
	 * key order. As an outer-class method, it can be called by inner types such as BannnerItem
	 * through their enclosing PriviLiaEntity.
	 */
	public HashMap<String, String> parserToMap(JSONObject json) throws JSONException{
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<?> iter = json.keys();
		while(iter.hasNext()){
			String key = String.valueOf(iter.next());
			String value = String.valueOf(json.get(key));
			map.put(key, value);
		}
		return map;
	}
	
	/**广告参数*/
	public class BannerParams implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8517533545835124349L;
		
		public long shopId;//店铺id，
		public int sort;//排序，
		public float minDiscount;//最小折扣率，
		/**
		 * Filled from the JSON key "name", not "keyword".
		 */
		public String keyword;//关键字，
		public long categoryId;//书城分类id，
		public float maxDiscount;//最大折扣率，
		public float minRank;//最小评分，
		public float maxPrice;//最大价格，
		public float minPrice;//最小价格
		public long id;//id
		public String url;
		
		
		public BannerParams(){};
		/**
		 * Every key here is optional, so absent or JSON-null keys leave zero or null. Setting sort
		 * and categoryId to 0 explicitly matches their defaults, so a sent 0 cannot be told apart
		 * from a missing key. Discount, rank and price bounds go through Float.parseFloat and
		 * accept numbers or numeric text.
		 */
		public BannerParams(JSONObject subObject) throws JSONException{
			if (!subObject.isNull("sort")) {
				sort = subObject.getInt("sort");
			}else{
				sort = 0;
			}
			if (!subObject.isNull("minDiscount")) {
				minDiscount =Float.parseFloat( subObject.getString("minDiscount"));
			}
			if (!subObject.isNull("name")) { 
				keyword = subObject.getString("name");
			}
			if (!subObject.isNull("categoryId")) {
				categoryId = subObject.getLong("categoryId");
			}else{
				categoryId = 0;
			}
			if (!subObject.isNull("maxDiscount")) {
				maxDiscount = Float.parseFloat(subObject.getString("maxDiscount"));
			}
			if (!subObject.isNull("minRank")) {
				minRank = Float.parseFloat(subObject.getString("minRank"));
			}
			if (!subObject.isNull("maxPrice")) {
				maxPrice = Float.parseFloat(subObject.getString("maxPrice"));
			}
			if (!subObject.isNull("minPrice")) {
				minPrice = Float.parseFloat(subObject.getString("minPrice"));
			}
			if (!subObject.isNull("id")) {
				id = subObject.getLong("id");
			}
			
			if (!subObject.isNull("url")) {
				url = subObject.getString("url");
			}
			
		}
	}
	
	/**获取启动页面广告*/
	public class Banner implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8517533545835124349L;
		
		public State state;//查询状态
		
		/**
		 * Null when "apiFragmentList" is missing, JSON null or empty. Otherwise it holds one
		 * BannnerItem per element, in array order.
		 */
		public List<BannnerItem> apiFragmentList;//广告列表
		
		public Banner(){}
		/**
		 * state is required. An element lacking "type", "imageUrl" or "parameters" throws and
		 * discards the whole banner list, not just that item.
		 */
		public Banner(JSONObject subObject) throws JSONException{
			state = new State(subObject.getJSONObject("state"));
			if (!subObject.isNull("apiFragmentList"))
			{
				JSONArray AdvertList = subObject.getJSONArray("apiFragmentList");
				if (AdvertList != null && AdvertList.length() != 0) {
					apiFragmentList = new ArrayList<BannnerItem>();
					for (int i = 0; i < AdvertList.length(); i++) {
						
						BannnerItem item = new BannnerItem(AdvertList.getJSONObject(i));
						apiFragmentList.add(item);
					}
				}
				
			}
		}
	}
	/**获取书城分类项目*/
	
	public class CategoryList implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8517532545835124349L;
		
		public State state;//查询状态
		/**
		 * Null for a missing or empty "categoryList", otherwise one Status per category in server
		 * order.
		 */
		public List<Status> categoryList;//书城分类列表
		
		public CategoryList(){}
		
		/**
		 * state is required. Each list element becomes a Status, so every category needs a "name",
		 * while a missing "id" or "count" reads as 0.
		 */
		public CategoryList(JSONObject subObject) throws JSONException{
			state = new State(subObject.getJSONObject("state"));
			if (!subObject.isNull("categoryList")) {
				JSONArray categoryList_Array = subObject.getJSONArray("categoryList");
				if (categoryList_Array != null && categoryList_Array.length() != 0) {
					categoryList = new ArrayList<Status>();
					for(int j = 0; j < categoryList_Array.length(); j++){
						Status tag = new Status(categoryList_Array.getJSONObject(j));
						categoryList.add(tag);
					}
				}
			}
		}
	}
	
	/**
	 * An id, name and count triple reused for categories, sale and supply states, regions, payment
	 * methods, shops and more. What it means depends only on the field that holds it.
	 */
	public class Status implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8317533535835123349L;
		
		public long id; // id
		public String name; // 名称
		public int count;
		
		public Status (){};
		
		/**
		 * Builds a Status without JSON. count stays 0 in this two-argument form.
		 */
		public Status (long id, String name){
			this.id = id;
			this.name = name;
		}
		
		public Status (long id, String name, int count){
			this.id = id;
			this.name = name;
			this.count = count;
		}
		
		/**
		 * Only "name" is required. A missing "id" or "count" leaves 0, so a real id of 0 cannot be
		 * told apart from an absent one.
		 */
		public Status (JSONObject subObject) throws JSONException{
			if (!subObject.isNull("id")) {
				id = subObject.getLong("id");
			}
			name = subObject.getString("name");
			
			if (!subObject.isNull("count")) {
				count = subObject.getInt("count");
			}
		}
	}
	
	/**获取分类项目的子分类等信息*/
	
	public class CategoryProductList implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8517633545835124349L;
		
		public State state;//查询状态
		public Pagination pagination;
		/**
		 * Null when "productList" is missing or empty, so an empty category page arrives as null
		 * rather than as an empty list.
		 */
		public List<CategoryProduct> productList;
		
		public CategoryProductList(){}
		/**
		 * state is required. pagination and productList are optional, and a bad element in
		 * productList fails the whole page.
		 */
		public CategoryProductList(JSONObject subObject) throws JSONException{
			
			state = new State(subObject.getJSONObject("state"));
			
			if (!subObject.isNull("pagination")) {
				pagination = new Pagination(subObject.getJSONObject("pagination"));
			}
			
			if (!subObject.isNull("productList")) {
				JSONArray productList_Array = subObject.getJSONArray("productList");
				if (productList_Array != null && productList_Array.length() != 0) {
					productList = new ArrayList<CategoryProduct>();
					for (int i = 0; i < productList_Array.length(); i++) {
						JSONObject json = productList_Array.getJSONObject(i);
						CategoryProduct cate = new CategoryProduct(json);
						productList.add(cate);
					}
				}
			}
		}
	}
	public class Pagination implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8512533535835122149L;
		
		public int count; // 总数量
		public int currentPage; // 当前页
		public int pageCount; // 页总数
		public int pageSize; // 本页数量
		
		/**
		 * All four keys are required with no isNull guard. A response that checks "pagination" for
		 * null still throws if the object is present but lacks one of them.
		 */
		public Pagination(JSONObject subObject) throws JSONException{
			count = subObject.getInt("count");
			currentPage = subObject.getInt("currentPage");
			pageCount = subObject.getInt("pageCount");
			pageSize = subObject.getInt("pageSize");
		}
	}
	/**
	 * A lighter product record than Product, with fewer fields and no nested lists.
	 */
	public class CategoryProduct implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8517533545835124349L;
		
		public String author ;//作者，可能为null
		public int availableQuantity ;//当前可购数量，可能为null
		public float avgRank ;//平均评分，可能为null
		public String content ;//商品简介，可能为null
		public int totalComment ;//商品评论总数，可能为null
		public long productId ;//商品id，
		public float integerDiscount ;//折扣率，
		public float listPrice ;//定价，
		public String manufacturer ;//生产厂家名称，
		public float salePrice ;//售卖价格，
		public Status saleStatus ;//售卖状态，可能为null
		public String sellName ;//售卖名称，
		public String subheading;//副标题，可能为null
		public Status supplyType; //供货方式，可能为null
		public String imageUrl;//商品图片
		
		public CategoryProduct(){}
		/**
		 * Reads "availableQuantity", where Product reads "avalibleQuantity". It requires id,
		 * integerDiscount, listPrice, manufacturer, salePrice and sellName, and every other key is
		 * optional.
		 */
		public CategoryProduct(JSONObject subObject) throws JSONException{
			if (!subObject.isNull("author")) {
				author = subObject.getString("author");
			}
			if (!subObject.isNull("availableQuantity")) {
				availableQuantity = subObject.getInt("availableQuantity");
			}
			if (!subObject.isNull("avgRank")) {
				avgRank = Float.parseFloat(subObject.getString("avgRank"));
			}
			if (!subObject.isNull("content")) {
				content = subObject.getString("content");
			}
			if (!subObject.isNull("totalComment")) {
				totalComment = subObject.getInt("totalComment");
			}
			productId = subObject.getLong("id");
			integerDiscount = Float.parseFloat(subObject.getString("integerDiscount"));
			listPrice = Float.parseFloat(subObject.getString("listPrice"));
			manufacturer = subObject.getString("manufacturer");
			salePrice = Float.parseFloat(subObject.getString("salePrice"));
			
			if (!subObject.isNull("saleStatus")) {
				saleStatus = new Status(subObject.getJSONObject("saleStatus"));
			}
			
			sellName = subObject.getString("sellName");
			if (!subObject.isNull("subheading")) {
				subheading = subObject.getString("subheading");
			}
			if (!subObject.isNull("supplyType")) {
				supplyType = new Status(subObject.getJSONObject("supplyType"));
			}
			if (!subObject.isNull("imageUrl")) {
				imageUrl = subObject.getString("imageUrl");
			}
		}
	}
	
	public class Account implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public float balance;// 余额
		public int points;// 积分
		
		public Account() {
		};
		
		/**
		 * Both keys are required. balance goes through Float.parseFloat, so "12.50" and 12.5 both
		 * give 12.5f, while points must be readable as an int.
		 */
		public Account(JSONObject subObject) throws JSONException {
			balance = Float.parseFloat(subObject.getString("balance"));
			points = subObject.getInt("points");
		}
	}
	public class Profile implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public Account account;//账户
		public String avatar;//头像
		public String city;//市，可能为null
		public String country;//国家，可能为null
		public String displayName;//显示名
		public int grade;//等级
		public String province;//省，可能为null
		
		public Profile() {
		};
		
		/**
		 * "account", "avatar", "displayName" and "grade" are required and throw when missing, and
		 * account must itself carry "balance" and "points".
		 */
		public Profile(JSONObject subObject) throws JSONException {
			account = new Account(subObject.getJSONObject("account"));
			avatar = subObject.getString("avatar");
			// getString throws for a missing "city", so the key must exist. The comparisons with
			// "null" and "" leave city null when the value is JSON null (read back as the text
			// "null") or empty. country and province below follow the same rule.
			if (subObject.getString("city") != null && !subObject.getString("city").equals("null") && !subObject.getString("city").equals("")) {
				city = subObject.getString("city");
			}
			if (subObject.getString("country") != null && !subObject.getString("country").equals("null") && !subObject.getString("country").equals("")) {
				country = subObject.getString("country");
			}
			
			displayName = subObject.getString("displayName");
			grade = subObject.getInt("grade");
			if (subObject.getString("province") != null && !subObject.getString("province").equals("null") && !subObject.getString("province").equals("")) {
				province = subObject.getString("province");
			}
		}
	}
	
	public class AccountMoney implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		/**
		 * Null when "detailList" is missing or empty. Each element is a UseDetail, which requires
		 * "amount" and "balance".
		 */
		public List<UseDetail> detailList;//使用记录列表，可能为null
		public UserAccount account;//账号
		public Pagination pagination;//分页，可能为null
		public State state;//查询状态
		public AccountMoney(){};
		/**
		 * detailList is parsed first, then "account" and "state" are required. A response lacking
		 * either throws after the detail records were built, and those records are lost with it.
		 */
		public AccountMoney(JSONObject subObject) throws JSONException {
			if (!subObject.isNull("detailList")) {
				JSONArray list = subObject.getJSONArray("detailList");
				if (list != null && list.length() != 0) {
					detailList = new ArrayList<UseDetail>();
					for (int i = 0; i < list.length(); i++) {
						UseDetail useDetail_Object = new UseDetail(list.getJSONObject(i));
						detailList.add(useDetail_Object);
					}
				}
			}
			
			account = new UserAccount(subObject.getJSONObject("account"));
			if (!subObject.isNull("pagination")) {
				pagination = new Pagination(subObject.getJSONObject("pagination"));
			}
			state = new State(subObject.getJSONObject("state"));
		}
	}
	
	public class UserAccount implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		/**
		 * total, balance and frozen are stored as sent. No relation between them, such as total
		 * being balance plus frozen, is checked here.
		 */
		public float total;// 总额
		public float balance;// 余额
		public float frozen;// 冻结
		
		public UserAccount() {
		};
		
		/**
		 * All three amounts are required and parsed from their text form with Float.parseFloat.
		 */
		public UserAccount(JSONObject subObject) throws JSONException {
			total = Float.parseFloat(subObject.getString("total"));
			balance = Float.parseFloat(subObject.getString("balance"));
			frozen = Float.parseFloat(subObject.getString("frozen"));
		}
	}
	
	public class CustomerBought implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public CommentProductSale productSale;//商品，
		public ClassId order;//订单，
		public String buyTime;//购买时间，
		public boolean hasComment;//是否已评论，可能为null
		
		public CustomerBought() {
		};
		
		/**
		 * productSale and order are optional nested objects, and only "buyTime" is required.
		 * hasComment stays false when the key is absent.
		 */
		public CustomerBought(JSONObject subObject) throws JSONException {
			if (!subObject.isNull("productSale")) {
				productSale = new CommentProductSale(subObject.getJSONObject("productSale"));
			}
			if (!subObject.isNull("order")) {
				order = new ClassId(subObject.getJSONObject("order"));
			}
			buyTime = subObject.getString("buyTime");
			if (!subObject.isNull("hasComment")) {
				hasComment = subObject.getBoolean("hasComment");
			}
		}
	}
	
	public class CommentProductSale implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public long productId;//商品id，
		public CommentPerformance performance;//商品评价，可能为null
		public String sellName;//售卖名称，
		public String defaultImageUrl;//默认图片
		public float avgRank;//平均分
		
		public CommentProductSale() {
		};
		
		/**
		 * Requires "id", "sellName" and "averageRank". The rating is read from "averageRank" into
		 * avgRank through Float.parseFloat, while performance and defaultImageUrl are optional.
		 */
		public CommentProductSale(JSONObject subObject) throws JSONException {
			productId = subObject.getLong("id");
			if (!subObject.isNull("performance")) {
				performance = new CommentPerformance(subObject.getJSONObject("performance"));
			}
			sellName = subObject.getString("sellName");
			if (!subObject.isNull("defaultImageUrl")) {
				defaultImageUrl = subObject.getString("defaultImageUrl");
			}
			avgRank = Float.parseFloat(subObject.getString("averageRank"));
		}
	}
	
	public class CommentPerformance implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public int totalComment;//评论总数
		
		public CommentPerformance() {
		};
		
		/**
		 * The single key is required, so a "performance" object without "totalComment" fails the
		 * enclosing CommentProductSale.
		 */
		public CommentPerformance(JSONObject subObject) throws JSONException {
			totalComment = subObject.getInt("totalComment");
		}
	}
	
	public class UserComment implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public List<UserCommentItem> comment;//评论列表，可能为null
		public List<CustomerBought> customerBoughts;//最新购买商品，可能为null
		public int myUseFulCount;//对他人评论有用数量，可能为null
		public int myCommentCount;//我的评论数量，可能为null
		public int productCommentCount;//商品最新评论总数，可能为null
		public Pagination pagination;//分页，可能为null
		public State state;//查询状态
		
		public UserComment() {
		};
		
		/**
		 * Everything but "state" is optional: counts absent from the JSON stay 0 and lists stay
		 * null for missing or empty arrays. state is read last, so a response without it throws
		 * only after both lists were built.
		 */
		public UserComment(JSONObject subObject) throws JSONException {
			// subArray is reused for both arrays and reassigned before the second loop, so the
			// first array does not carry into the second.
			JSONArray subArray = null;
			if (!subObject.isNull("comment")) {
				subArray = subObject.getJSONArray("comment");
				if (subArray != null && subArray.length() != 0) {
					comment = new ArrayList<UserCommentItem>();
					for (int j = 0; j < subArray.length(); j++) {
						comment.add(new UserCommentItem(subArray.getJSONObject(j)));
					}
				}
			}
			
			if (!subObject.isNull("customerBought")) {
				subArray = subObject.getJSONArray("customerBought");
				if (subArray != null && subArray.length() != 0) {
					customerBoughts = new ArrayList<CustomerBought>();
					for (int j = 0; j < subArray.length(); j++) {
						customerBoughts.add(new CustomerBought(subArray.getJSONObject(j)));
					}
				}
			}
			if (!subObject.isNull("myUseFulCount")) {
				myUseFulCount = subObject.getInt("myUseFulCount");
			}
			if (!subObject.isNull("myCommentCount")) {
				myCommentCount = subObject.getInt("myCommentCount");
			}
			if (!subObject.isNull("productCommentCount")) {
				productCommentCount = subObject.getInt("productCommentCount");
			}
			if (!subObject.isNull("pagination")) {
				pagination = new Pagination(subObject.getJSONObject("pagination"));
			}
			state = new State(subObject.getJSONObject("state"));
		}
	}
	
	public class UserCommentItem implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public CommentProductSale productSale;//商品
		public String title;//评论标题
		public String commentTime;//添加评论时间，可能为null
		
		public UserCommentItem() {
		};
		
		/**
		 * Only "title" is required. productSale and commentTime stay null when absent.
		 */
		public UserCommentItem(JSONObject subObject) throws JSONException {
			if (!subObject.isNull("productSale")) {
				productSale = new CommentProductSale(subObject.getJSONObject("productSale"));
			}
			title = subObject.getString("title");
			if (!subObject.isNull("commentTime")) {
				commentTime = subObject.getString("commentTime");
			}
		}
	}
	public class ClassId implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		/**
		 * Kept as text. getString turns a numeric id such as 1024 into "1024", so callers compare
		 * it as a string.
		 */
		public String id;//类型id
		
		public ClassId() {
		};
		
		public ClassId(JSONObject subObject) throws JSONException {
			id = subObject.getString("id");
			
		}
	}
	public class Users implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public State state;//查询状态
		public Profile profile ;//用户信息
		
		public Users(){};
		/**
		 * Both parts are optional here, so a response with neither leaves both fields null instead
		 * of throwing. Callers check state for null before reading errorCode.
		 */
		public Users(JSONObject subObject) throws JSONException{
			if(!subObject.isNull("state")){
				state = new State(subObject.getJSONObject("state"));
			}
			if(!subObject.isNull("customer")){
				// The profile is read from the JSON key "customer".
				profile = new Profile(subObject.getJSONObject("customer"));
			}
			
		}
	}
	
	/**
	 * Has no JSON constructor. Its fields are set by other code and start at 0 and null.
	 */
	public class AccessToken implements Serializable {
		public long timeStamp;
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public String accessToken;
		public String refreshToken;
		public long expiredTime;
		
	}
	
	/**
	 * Holds the status block that most responses carry. The JSON keys differ from the field names:
	 * "code" goes to errorCode, "detail" to errorDetail and "msg" to errorMsg.
	 */
	public class State implements Serializable {
		/** serialVersionUID 序列号 */
		private static final long serialVersionUID = -4733561839972353129L;
		
		public int errorCode;
		public String errorDetail;
		public String errorMsg;
		
		public State(){} 
		/**
		 * All three keys are required, so a "state" object missing any of them throws and fails
		 * the whole enclosing response.
		 */
		public State(JSONObject subObject) throws JSONException {
			errorCode = subObject.getInt("code");
			errorDetail = subObject.getString("detail");
			errorMsg = subObject.getString("msg");
		}
	}
	public class Consignee implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public String consignee;//收货人，可能为null
		public String fullAddress;//完整的详细地址，可能为null
		public String address;//街道地址，可能为null
		public String zipCode;//邮政编码，可能为null
		public Status province;//省，可能为null
		public String mobile;//手机，可能为null
		public String phone;//固定电话，可能为null
		public Status country;//国家，可能为null
		public Status city;//城市，可能为null
		public Status district;//县，区
		
		public Consignee(){};
		/**
		 * Every key is optional. The region parts go through Status, so each one needs a "name"
		 * when present.
		 */
		public Consignee(JSONObject subObject) throws JSONException{
			if (!subObject.isNull("consignee")) {
				consignee = subObject.getString("consignee");
			}
			if (!subObject.isNull("fullAddress")) {
				fullAddress = subObject.getString("fullAddress");
			}
			if (!subObject.isNull("address")) {
				address = subObject.getString("address");
			}
			if (!subObject.isNull("zipCode")) {
				zipCode = subObject.getString("zipCode");
			}
			if (!subObject.isNull("province")) {
				province = new Status(subObject.getJSONObject("province"));
			}
			if (!subObject.isNull("mobile")) {
				mobile = subObject.getString("mobile");
			}
			if (!subObject.isNull("phone")) {
				phone = subObject.getString("phone");
			}
			if (!subObject.isNull("country")) {
				country = new Status(subObject.getJSONObject("country"));
			}
			if (!subObject.isNull("city")) {
				city = new Status(subObject.getJSONObject("city"));
			}
			if (!subObject.isNull("district")) {
				district = new Status(subObject.getJSONObject("district"));
			}
		}
	}
	public class Subject implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public long subjectId ;//专题id
		public String title ;//标题
		public String name ;//专题
		public Subject (){};
		/**
		 * All three keys are required, and "id" becomes subjectId.
		 */
		public Subject (JSONObject subObject) throws JSONException{
			subjectId = subObject.getLong("id");
			 title = subObject.getString("title");
			name = subObject.getString("name");
			 
		}
	}
	public class SubjectList implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public List<Subject> subjects ;//专题列表
		public Pagination pagination ;//分页
		public State state ;//查询状态
		public SubjectList(){};
		/**
		 * subjects stays null for a missing or empty array. "state" is read last and is required.
		 */
		public SubjectList(JSONObject subObject) throws JSONException{
			if(!subObject.isNull("subjects")){
				JSONArray subject = subObject.getJSONArray("subjects");
				if(subject!=null&&subject.length()!=0){
					subjects = new ArrayList<Subject>();
					for(int i = 0;i<subject.length();i++){
						subjects.add(new Subject(subject.getJSONObject(i)));
					}
				}
			}
			if(!subObject.isNull("pagination")){
				pagination = new Pagination(subObject.getJSONObject("pagination"));
			}
			state = new State(subObject.getJSONObject("state"));
		}
	}
	public class SubjectSale implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public boolean canSale ;//是否可售
		public float effectivePrice ;//有效价格
		public float listPrice ;//定价
		public long productId ;//商品id
		public String name ;//售卖名称
		public SubjectSale(){};
		/**
		 * All five keys are required. canSale must be readable as a boolean, the two prices go
		 * through Float.parseFloat, and "id" becomes productId.
		 */
		public SubjectSale(JSONObject subObject) throws JSONException{
			canSale = subObject.getBoolean("canSale");
			effectivePrice = Float.parseFloat(subObject.getString("effectivePrice"));
			listPrice =  Float.parseFloat(subObject.getString("listPrice"));
			productId = subObject.getLong("id");
			name = subObject.getString("name");
		}
	}
	public class SubjectSaleList implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public List<Product> productList ;//商品列表
		public State state ;//查询状态
		public SubjectSaleList(){};
		/**
		 * Reuses the full Product parser for each element, so every product must carry Product's
		 * required keys. state is read last and is required.
		 */
		public SubjectSaleList(JSONObject subObject) throws JSONException{
			if(!subObject.isNull("productList")){
				JSONArray productArray = subObject.getJSONArray("productList");
				if(productArray!=null&&productArray.length()!=0){
					productList = new ArrayList<Product>();
					for(int i = 0;i<productArray.length();i++){
						productList.add(new Product(productArray.getJSONObject(i)));
					}
				}
			}
			state = new State(subObject.getJSONObject("state"));
		}
	}
	public class DeliveryCompany implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public int id;//快递id
		public String company;//快递公司名称
		public DeliveryCompany(){};
		/**
		 * Both keys are required. The id is an int here, not a long as in most other types.
		 */
		public DeliveryCompany(JSONObject subObject) throws JSONException{
			id = subObject.getInt("id");
			company = subObject.getString("company");
		}
	}
	public class SearchResult implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public State state;
		public Pagination pagination;
		/**
		 * Holds the lighter Search records rather than Product. It is null when "productList" is
		 * missing or empty.
		 */
		public List<Search> productList;
		
		public SearchResult() {
		};
		
		/**
		 * All three parts are optional. A missing "state" leaves state null, so callers cannot
		 * assume it is set.
		 */
		public SearchResult(JSONObject subObject) throws JSONException {
			if (!subObject.isNull("state")) {
				JSONObject stateObject = subObject.getJSONObject("state");
				state = new State(stateObject);
			}
			if (!subObject.isNull("pagination")) {
				pagination = new Pagination(subObject.getJSONObject("pagination"));
				
			}
			if (!subObject.isNull("productList")) {
				JSONArray productListArray = subObject.getJSONArray("productList");
				if (productListArray != null && productListArray.length() != 0) {
					productList = new ArrayList<Search>();
					for (int i = 0; i < productListArray.length(); i++) {
						productList.add(new Search(productListArray.getJSONObject(i)));
					}
				}
			}
		}
	}
	
	public class Search implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8568933539635122149L;
		
		public long productId;
		public String name;
		public String manufacturer;
		public float listPrice;// 定价
		public float salePrice;// 售卖价
		public int availableQuantity;// 可购数量
		public int weekSale;// 周销量
		public int monthSale; // 月销量
		public boolean onShelf;// 是否上架
		public float rank;
		public float avgRank; // 平均评分
		public boolean hasCover; // 是否有图
		public String imageUrl; // 图片地址
		public int monthVisit; // 月访问量
		public int monthComment; // 月评论量
		
		public String author; // 作者
		public String content; // 内容
		public int integerDiscount; // 折扣
		
		public Search() {
		};
		
		/**
		 * Every key is required with no isNull guard, so one missing key in any result throws and
		 * discards the whole SearchResult. rank and avgRank go through Float.parseFloat, while
		 * integerDiscount is read as an int, unlike Product's float.
		 */
		public Search(JSONObject subObject) throws JSONException {
			productId = subObject.getLong("id");
			name = subObject.getString("name");
			manufacturer = subObject.getString("manufacturer");
			listPrice = Float.parseFloat(subObject.getString("listPrice"));
			salePrice = Float.parseFloat(subObject.getString("salePrice"));
			availableQuantity = subObject.getInt("availableQuantity");
			
			weekSale = subObject.getInt("weekSale");
			monthSale = subObject.getInt("monthSale");
			onShelf = subObject.getBoolean("onShelf");
			rank = Float.parseFloat(subObject.getString("rank"));
			avgRank = Float.parseFloat(subObject.getString("avgRank"));
			hasCover = subObject.getBoolean("hasCover");
			imageUrl = subObject.getString("imageUrl");
			
			monthVisit = subObject.getInt("monthVisit");
			monthComment = subObject.getInt("monthComment");
			
			author = subObject.getString("author");
			content = subObject.getString("content");
			integerDiscount = subObject.getInt("integerDiscount");
		}
	}
	
	public class SuggestionResult implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8568933539635122149L;
		
		public List<Suggestion> suggestionList;
		public State state;
		
		public SuggestionResult() {
		};
		
		/**
		 * Both parts are optional. suggestionList comes from the JSON key "suggestion" and stays
		 * null when that array is missing or empty.
		 */
		public SuggestionResult(JSONObject subObject) throws JSONException {
			if (!subObject.isNull("suggestion")) {
				JSONArray suggestionListArray = subObject.getJSONArray("suggestion");
				if (suggestionListArray != null && suggestionListArray.length() != 0) {
					suggestionList = new ArrayList<Suggestion>();
					for (int i = 0; i < suggestionListArray.length(); i++) {
						suggestionList.add(new Suggestion(suggestionListArray.getJSONObject(i)));
					}
				}
			}
			// state is left null when the key is absent or JSON null.
			if (!subObject.isNull("state")) {
				JSONObject stateObject = subObject.getJSONObject("state");
				if (stateObject != null && !stateObject.equals("")) {
					state = new State(stateObject);
				}
			}
		}
	}
	
	public class Suggestion implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8568933539635122149L;
		
		public String name;
		public int hits;
		
		public Suggestion() {
		};
		
		/**
		 * Both keys are required, and hits must be readable as an int.
		 */
		public Suggestion(JSONObject subObject) throws JSONException {
			name = subObject.getString("name");
			hits = subObject.getInt("hits");
		}
	}
	
	public class SearchHostResult implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8568933539635122149L;
		
		public List<SearchHot> hotList;
		public String searchDefault;
		public State state;
		
		public SearchHostResult() {
		};
		
		/**
		 * hotList comes from the key "searchHot". searchDefault and state are optional and stay
		 * null when absent.
		 */
		public SearchHostResult(JSONObject subObject) throws JSONException {
			if (!subObject.isNull("searchHot")) {
				JSONArray hotListArray = subObject.getJSONArray("searchHot");
				if (hotListArray != null && hotListArray.length() != 0) {
					hotList = new ArrayList<SearchHot>();
					for (int i = 0; i < hotListArray.length(); i++) {
						hotList.add(new SearchHot(hotListArray.getJSONObject(i)));
					}
				}
			}
			if (!subObject.isNull("searchDefault")) {
				searchDefault = subObject.getString("searchDefault");
			}
			if (!subObject.isNull("state")) {
				JSONObject stateObject = subObject.getJSONObject("state");
				if (stateObject != null && !stateObject.equals("")) {
					state = new State(stateObject);
				}
			}
		}
	}
	
	public class SearchHot implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8568933539635122149L;
		
		public String href;
		public String keyword;
		
		public SearchHot() {
		};
		
		/**
		 * Only "keyword" is required. href stays null when missing or JSON null.
		 */
		public SearchHot(JSONObject subObject) throws JSONException {
			if (!subObject.isNull("href")) {
				href = subObject.getString("href");
			}
			keyword = subObject.getString("keyword");
		}
	}
	
	public class Comments implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8568933539635122149L;
		
		public List<Comment> commentList;
		public Pagination pagination;
		public State state;
		
		public Comments() {
		};
		
		/**
		 * Every part is optional. commentList stays null for a missing or empty "comments" array,
		 * and state may be null.
		 */
		public Comments(JSONObject subObject) throws JSONException {
			if (!subObject.isNull("comments")) {
				JSONArray commentListArray = subObject.getJSONArray("comments");
				if (commentListArray != null && commentListArray.length() != 0) {
					commentList = new ArrayList<Comment>();
					for (int i = 0; i < commentListArray.length(); i++) {
						commentList.add(new Comment(commentListArray.getJSONObject(i)));
					}
				}
			}
			if (!subObject.isNull("pagination")) {
				pagination = new Pagination(subObject.getJSONObject("pagination"));
				
			}
			if (!subObject.isNull("state")) {
				state = new State(subObject.getJSONObject("state"));
			}
			
		}
	}
	
	public class Comment implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8568933539635122149L;
		
		public String title; // 标题
		public String commentTime;// 评论时间
		public String content; // 内容
		public Customer customer;// 客户
		public long commentId; // 评论id
		public Rank rank;// 评分
		public List<Reply> replyList;// 回复列表
		
		public Comment() {
		};
		
		/**
		 * "title", "commentTime", "content" and "id" are required. customer, rank and replyList
		 * are optional, and each Reply in the list needs its own "replier" object.
		 */
		public Comment(JSONObject subObject) throws JSONException {
			title = subObject.getString("title");
			commentTime = subObject.getString("commentTime");
			content = subObject.getString("content");
			if (!subObject.isNull("customer")) {
				customer = new Customer(subObject.getJSONObject("customer"));
			}
			commentId = subObject.getLong("id");
			if (!subObject.isNull("rank")) {
				rank = new Rank(subObject.getJSONObject("rank"));
			}
			if (!subObject.isNull("replyList")) {
				JSONArray replyListArray = subObject.getJSONArray("replyList");
				if (replyListArray != null && replyListArray.length() != 0) {
					replyList = new ArrayList<Reply>();
					for (int i = 0; i < replyListArray.length(); i++) {
						replyList.add(new Reply(replyListArray.getJSONObject(i)));
					}
				}
			}
		}
	}
	
	public class Customer implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8568933539635122149L;
		
		public String protectionName; // 受保护的名称
		
		public Customer() {
		};
		
		/**
		 * The single key is required whenever a "customer" object is present.
		 */
		public Customer(JSONObject subObject) throws JSONException {
			protectionName = subObject.getString("protectionName");
		}
	}
	
	public class Rank implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8568933539635122149L;
		
		public int rank;
		
		public Rank() {
		};
		
		public Rank(JSONObject subObject) throws JSONException {
			// The rating is read with getInt, so it is kept as a whole number.
			rank = subObject.getInt("rank");
		}
	}
	
	public class Reply implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8568933539635122149L;
		
		public String content; // 答复内容
		public String replyTime; // 答复时间
		public Replier replier; // 回复者
		
		public Reply() {
		};
		
		/**
		 * Unlike most nested objects, "replier" is read without an isNull guard, so a reply
		 * lacking it throws and fails the enclosing Comment.
		 */
		public Reply(JSONObject subObject) throws JSONException {
			content = subObject.getString("content");
			replyTime = subObject.getString("replyTime");
			JSONObject replierObject = subObject.getJSONObject("replier");
			replier = new Replier(replierObject);
		}
	}
	
	/**
	 * Holds a single name. It is also used where only a name is read, such as ProductSale.product
	 * and Presentcard.type.
	 */
	public class Replier implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8568933539635122149L;
		
		public String name; // 名称
		
		public Replier() {
		};
		
		public Replier(JSONObject subObject) throws JSONException {
			name = subObject.getString("name");
		}
	}
	
	public class SearchCategory implements Serializable {
		/** * 序列号 */
		private static final long serialVersionUID = 8517533535835123349L;
		
		public State state; // 状态
		public List<SearchCategoryItem> category; // 条目
		
		public SearchCategory() {
		};
		
		/**
		 * state is required. The list is created whenever "categoryList" is present, even for an
		 * empty array, so category is then an empty list rather than null.
		 */
		public SearchCategory(JSONObject subObject) throws JSONException {
			state = new State(subObject.getJSONObject("state"));
			
			if (!subObject.isNull("categoryList")) {
				JSONArray array = subObject.getJSONArray("categoryList");
				category = new ArrayList<PriviLiaEntity.SearchCategoryItem>();
				for (int i = 0; i < array.length(); i++) {
					category.add(new SearchCategoryItem(array.getJSONObject(i)));
				}
			}
		}
	}
	
	/**
	 * A tree node whose children are SearchCategoryItem instances built recursively, so the parse
	 * goes as deep as the JSON nesting.
	 */
	public class SearchCategoryItem implements Serializable {
		/** * 序列号 */
		private static final long serialVersionUID = 8517533535835123349L;
		
		public List<SearchCategoryItem> children; // 子条目
		public long id; // id
		public String name; // 名称
		public int count;// 总数
		public Status parent; // 父条目
		
		public SearchCategoryItem() {
		};
		
		/**
		 * Stores the given children list as it is, so later changes to that list show through this
		 * item.
		 */
		public SearchCategoryItem(List<SearchCategoryItem> children, long id, String name, int count, Status parent) {
			this.children = children;
			this.id = id;
			this.name = name;
			this.count = count;
			this.parent = parent;
		}
		
		/**
		 * Only "name" is required. A missing "id" is set to 0 explicitly, and an absent or empty
		 * "children" array leaves children null, which marks a leaf.
		 */
		public SearchCategoryItem(JSONObject subObject) throws JSONException {
			
			if (!subObject.isNull("children")) {
				JSONArray array = subObject.getJSONArray("children");
				if(array != null && array.length()!=0){
					children = new ArrayList<PriviLiaEntity.SearchCategoryItem>();
					for (int i = 0; i < array.length(); i++) {
						children.add(new SearchCategoryItem(array.getJSONObject(i)));
					}
				}
			}
			
			if (!subObject.isNull("count")) {
				count = subObject.getInt("count");
			}
			if (!subObject.isNull("id")) {
				id = subObject.getLong("id");
			}else{
				id = 0;
			}
			name = subObject.getString("name");
			if (!subObject.isNull("parent")) {
				parent = new Status(subObject.getJSONObject("parent"));
			}
		}
		
	}
	
	/** 分类实体 **/
	public class Categories implements Serializable {
		/** * 序列号 */
		private static final long serialVersionUID = 8517533535835124349L;
		
		public State state;// 查询状态
		public Category category;// 总分类
		
		public Categories() {
		}
		
		/**
		 * Both "state" and "category" are required, with no isNull guard on either.
		 */
		public Categories(JSONObject subObject) throws JSONException {
			state = new State(subObject.getJSONObject("state"));
			category = new Category(subObject.getJSONObject("category"));
		}
	}
	
	/**
	 * One level only: its children are flat Status entries, unlike SearchCategoryItem, which nests
	 * recursively.
	 */
	public class Category implements Serializable {
		/** * 序列号 */
		private static final long serialVersionUID = 8517533535835123349L;
		
		public List<Status> children; // 子分类
		public int count; // 书数
		public long id; // id
		public String name; // 名称
		public Status parent; // 父分类
		
		public Category() {
		};
		
		/**
		 * Here "id" and "name" are required, while count, children and parent are optional.
		 */
		public Category(JSONObject subObject) throws JSONException {
			
			if (!subObject.isNull("children")) {
				JSONArray array = subObject.getJSONArray("children");
				if (array != null && array.length() != 0) {
					children = new ArrayList<PriviLiaEntity.Status>();
					for (int i = 0; i < array.length(); i++) {
						children.add(new Status(array.getJSONObject(i)));
					}
				}
			}
			
			if (!subObject.isNull("count")) {
				count = subObject.getInt("count");
			}
			
			id = subObject.getLong("id");
			name = subObject.getString("name");
			if (!subObject.isNull("parent")) {
				parent = new Status(subObject.getJSONObject("parent"));
			}
		}
	}
	
	public class ProductById implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8512533535565122149L;
		
		public State state;
		public Product product;
		
		/**
		 * There is no no-argument constructor, so instances come only from JSON. Both parts are
		 * optional and stay null when missing.
		 */
		public ProductById(JSONObject subObject) throws JSONException {
			if (!subObject.isNull("state")) {
				JSONObject stateObject = subObject.getJSONObject("state");
				state = new State(stateObject);
			}
			if (!subObject.isNull("product")) {
				product = new Product(subObject.getJSONObject("product"));
			}
		}
	}
	
	public class Products implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8568933535565122149L;
		
		public State state;
		public Pagination pagination;
		public List<Product> productList;
		
		public Products() {
		};
		
		/**
		 * Every part is optional. A bad element in "productList" still throws and discards the
		 * whole list.
		 */
		public Products(JSONObject subObject) throws JSONException {
			if (!subObject.isNull("state")) {
				JSONObject stateObject = subObject.getJSONObject("state");
				state = new State(stateObject);
			}
			if (!subObject.isNull("pagination")) {
				pagination = new Pagination(subObject.getJSONObject("pagination"));
				
			}
			if (!subObject.isNull("productList")) {
				JSONArray productListArray = subObject.getJSONArray("productList");
				if (productListArray != null && productListArray.length() != 0) {
					productList = new ArrayList<Product>();
					for (int i = 0; i < productListArray.length(); i++) {
						JSONObject subObject2 = productListArray.getJSONObject(i);
						Product product = new Product(subObject2);
						productList.add(product);
					}
				}
			}
		}
	}
	
	public class ReferenceProduct implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8568933539635122149L;
		
		public State state;
		public List<Product> alsoVisitList;
		
		public ReferenceProduct() {
		};
		
		/**
		 * The list comes from the key "alsoVisitList", and every element must satisfy Product's
		 * required keys.
		 */
		public ReferenceProduct(JSONObject subObject) throws JSONException {
			if (!subObject.isNull("state")) {
				state = new State(subObject.getJSONObject("state"));
			}
			if (!subObject.isNull("alsoVisitList")) {
				JSONArray alsoVisitListArray = subObject.getJSONArray("alsoVisitList");
				if (alsoVisitListArray != null && alsoVisitListArray.length() != 0) {
					alsoVisitList = new ArrayList<Product>();
					for (int i = 0; i < alsoVisitListArray.length(); i++) {
						alsoVisitList.add(new Product(alsoVisitListArray.getJSONObject(i)));
					}
				}
			}
		}
	}
	
	public class ProductSale implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8568933539635122149L;
		
		public Replier product;
		public long productId;
		public String defaultImageUrl;
		
		public ProductSale() {
		};
		
		/**
		 * Only "id" is required. The nested "product" object is read through Replier, which keeps
		 * just its "name".
		 */
		public ProductSale(JSONObject subObject) throws JSONException {
			if (!subObject.isNull("product")) {
				product = new Replier(subObject.getJSONObject("product"));
			}
			productId = subObject.getLong("id");
			if (!subObject.isNull("defaultImageUrl")) {
				defaultImageUrl = subObject.getString("defaultImageUrl");
			}
		}
	}
	
	public class Description implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8517533535835123249L;
		public String content;//描述内容
		public String name;//描述名称
		public Status productMeta;//商品元
		/**
		 * "content" and "name" are required. productMeta, when present, must carry a "name" to
		 * pass Status.
		 */
		public Description(JSONObject subObject) throws JSONException{
			content = subObject.getString("content");
			name = subObject.getString("name");
			if (!subObject.isNull("productMeta")) {
				JSONObject productMetaObject = subObject.getJSONObject("productMeta");
				if(productMetaObject != null && !productMetaObject.equals("")){
					productMeta = new Status(productMetaObject);	
				}
			}
			
		}
	}
	
	public class Extend implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8517533535833023249L;
		public String name;//扩展属性键
		public String value;//扩展属性值
		/**
		 * Both keys are required and stored as text, so a numeric value becomes its string form.
		 */
		public Extend(JSONObject subObject) throws JSONException{
			name = subObject.getString("name");
			value = subObject.getString("value");
		}
	}
	
	/**商品简介集合*/
	public class DescriptionList implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8568933539635122149L;
		
		public State state;//查询状态
		
		public List<Description> descriptionList;
		
		public DescriptionList(){};
		/**
		 * The list is found one level down, inside "product". A missing "product" or
		 * "descriptionList" leaves descriptionList null.
		 */
		public DescriptionList(JSONObject subObject) throws JSONException{
			if (!subObject.isNull("state")) {
				state = new State(subObject.getJSONObject("state"));
			}
			if (!subObject.isNull("product")) {
				JSONObject product = subObject.getJSONObject("product");
				if (!product.isNull("descriptionList")) {
					JSONArray descriptionArray = product.getJSONArray("descriptionList");
					if (descriptionArray != null && descriptionArray.length() != 0) {
						descriptionList = new ArrayList<Description>();
						for (int i = 0; i < descriptionArray.length(); i++) {
							Description description = new Description(descriptionArray.getJSONObject(i));
							descriptionList.add(description);
						}
					}
				}
			}
		}
	}

	/**扩展属性集合*/
	public class ExtendList implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8568933539635122149L;
		
		public State state;//查询状态
		
		public List<Extend> extendList;
		
		public ExtendList(){}
		/**
		 * Same layout as DescriptionList: the array sits inside "product" and stays null when
		 * missing or empty.
		 */
		public ExtendList(JSONObject subObject) throws JSONException{
			if (!subObject.isNull("state")) {
				state = new State(subObject.getJSONObject("state"));
			}
			if (!subObject.isNull("product")) {
				JSONObject product = subObject.getJSONObject("product");
				if (!product.isNull("extendList")) {
					JSONArray extendList_Array = product.getJSONArray("extendList");
					if (extendList_Array != null && extendList_Array.length() != 0) {
						extendList = new ArrayList<Extend>();
						for (int i = 0; i < extendList_Array.length(); i++) {
							Extend extend = new Extend(extendList_Array.getJSONObject(i));
							extendList.add(extend);
						}
					}
				}
			}
		}
	}
	
	public class Image implements Serializable{
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8517533535835122149L;
		
		public int type;//描述类型
		public String url;//图片路径
		
		/**
		 * Both keys are required. type must be readable as an int.
		 */
		public Image(JSONObject subObject) throws JSONException{
			type = subObject.getInt("type");
			url = subObject.getString("url");
			
		}
	}
	/**商品图片集合*/
	public class ImageList implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8568933539635122149L;
		
		public State state;//查询状态
		
		public List<Image> imageList;
		
		public ImageList(){};
		/**
		 * The images are read from "imageList" inside "product". Any element missing "type" or
		 * "url" fails the whole list.
		 */
		public ImageList(JSONObject subObject) throws JSONException{
			if (!subObject.isNull("state")) {
				state = new State(subObject.getJSONObject("state"));
			}
			if (!subObject.isNull("product")) {
				JSONObject product = subObject.getJSONObject("product");
				if (!product.isNull("imageList")) {
					JSONArray imageArray = product.getJSONArray("imageList");
					if (imageArray != null && imageArray.length() != 0) {
						imageList = new ArrayList<Image>();
						for (int i = 0; i < imageArray.length(); i++) {
							Image image = new Image(imageArray.getJSONObject(i));
							imageList.add(image);
						}
					}
				}
			}
		}
	}
	

	/**
	 * Has no JSON constructor. Its fields are assigned by other code, with id starting at 0.
	 */
	public class SignUpInfo implements Serializable {
		/** serialVersionUID 序列号 */
		private static final long serialVersionUID = -4733561839972343129L;
		
		public int errorCode;
		public String errorDetail;
		public String errorMsg;
		public long id = 0l;
		
		public SignUpInfo() {
		};
	}
	
	public class Record implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public String createDate;//时间
		public float currentBalance;//充值余额
		public float dealMoney;//处理金额
		public ClassId order;//订单
		public ClassId presentCard;//礼品卡
		public Record(){};
		/**
		 * Every key is optional, so an empty object gives a Record with null dates, zero amounts
		 * and no order or card.
		 */
		public Record(JSONObject subObject) throws JSONException {
			
			if (!subObject.isNull("createDate")) {
				createDate = subObject.getString("createDate");
			}
			if (!subObject.isNull("currentBalance")) {
				currentBalance = Float.parseFloat(subObject.getString("currentBalance"));
			}
			if (!subObject.isNull("dealMoney")) {
				dealMoney = Float.parseFloat(subObject.getString("dealMoney"));
			}
			if (!subObject.isNull("order")) {
				order = new ClassId(subObject.getJSONObject("order"));
			}
			if (!subObject.isNull("presentCard")) {
				presentCard = new ClassId(subObject.getJSONObject("presentCard"));
			}
		}
	}
	public class RecordList implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public Pagination pagination;//分页
		public State state;//查询状态
		public List<Record> recordList;//列表
		public RecordList(){}
		
		/**
		 * Records are read from the key "uselist". "state" is required, while pagination and the
		 * list are optional.
		 */
		public RecordList(JSONObject subObject) throws JSONException {
			if (!subObject.isNull("pagination")) {
				pagination = new Pagination(subObject.getJSONObject("pagination"));
			}
			state = new State(subObject.getJSONObject("state"));
			if (!subObject.isNull("uselist")) {
				JSONArray uselistObject = subObject.getJSONArray("uselist");
				if (uselistObject != null && uselistObject.length() != 0) {
					recordList = new ArrayList<Record>();
					for (int i = 0; i < uselistObject.length(); i++) {
						Record record = new Record(uselistObject.getJSONObject(i));
						recordList.add(record);
					}
				}
			}
		}
	}
	public class Favorite  implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public float addPrice;//收藏时价格
		public long addStatusCode;//收藏时商品状态，可能为null
		public String addTime;//添加收藏时间，可能为null
		public long currentStatusCode;//当前商品状态，可能为null
		public float discount;//折扣率，可能为null
		public long favoriteId;//收藏id
		public String imageUrl;//图片路径，可能为null
		public float listPrice;//定价，可能为null
		public String name;//售卖名称，可能为null
		public long productSaleId;//商品id，可能为null
		public boolean purchased;//是否购买，可能为null
		public float salePrice;//售价，可能为null
		public String tagNames;//标签名称，可能为null
		public String url;//路径，可能为null
		public float avgRank;//评分
		
		public Favorite(){};
		/**
		 * Only "id" is required and becomes favoriteId. The rating arrives as "averageRank" and
		 * goes into avgRank through Float.parseFloat.
		 */
		public Favorite(JSONObject subObject) throws JSONException{
			if (!subObject.isNull("addPrice")) {
				addPrice = Float.parseFloat(subObject.getString("addPrice"));
			}
			if (!subObject.isNull("addStatusCode")) {
				addStatusCode = subObject.getLong("addStatusCode");
			}
			if (!subObject.isNull("addTime")) {
				addTime = subObject.getString("addTime");
			}
			if (!subObject.isNull("currentStatusCode")) {
				currentStatusCode = subObject.getLong("currentStatusCode");
			}
			if (!subObject.isNull("discount")) {
				discount = Float.parseFloat(subObject.getString("discount"));
			}
			favoriteId = subObject.getLong("id");
			if (!subObject.isNull("imageUrl")) {
				imageUrl = subObject.getString("imageUrl");
			}
			if (!subObject.isNull("listPrice")) {
				listPrice = Float.parseFloat(subObject.getString("listPrice"));
			}
			if (!subObject.isNull("name")) {
				name = subObject.getString("name");
			}
			if (!subObject.isNull("productSaleId")) {
				productSaleId = subObject.getLong("productSaleId");
			}
			if (!subObject.isNull("purchased")) {
				purchased = subObject.getBoolean("purchased");
			}
			if (!subObject.isNull("salePrice")) {
				salePrice = Float.parseFloat(subObject.getString("salePrice"));
			}
			if (!subObject.isNull("tagNames")) {
				tagNames = subObject.getString("tagNames");
			}
			if (!subObject.isNull("url")) {
				url = subObject.getString("url");
			}
			if (!subObject.isNull("averageRank")) {
				avgRank = Float.parseFloat(subObject.getString("averageRank"));
			}
			
		}
	}
	public class FavoriteList implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public List<Favorite> favoriteList;//收藏列表，可能为null
		public Pagination pagination;//分页，可能为null
		public State state;//查询状态
		public FavoriteList(){}
		/**
		 * favoriteList stays null for a missing or empty array. "state" is read last and is
		 * required.
		 */
		public FavoriteList(JSONObject subObject) throws JSONException{
			if (!subObject.isNull("favoriteList")) {
				JSONArray favoriteArray = subObject.getJSONArray("favoriteList");
				if (favoriteArray != null && favoriteArray.length()!=0) {
					favoriteList = new ArrayList<Favorite>();
					for (int i = 0; i < favoriteArray.length(); i++) {
						Favorite favorite = new Favorite(favoriteArray.getJSONObject(i));
						favoriteList.add(favorite);
					}
				}
			}
			if (!subObject.isNull("pagination")) {
				pagination = new Pagination(subObject.getJSONObject("pagination"));
			}
			state = new State(subObject.getJSONObject("state"));
		}
	}
	public class ShopppingcartException implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public String content;//异常内容，
		public long productId; //商品id，
		
		public ShopppingcartException() {
		}

		/**
		 * Both keys are required when an entry comes from JSON.
		 */
		public ShopppingcartException(JSONObject subObject) throws JSONException {
			content = subObject.getString("content");
			productId = subObject.getLong("productId");
		}

		/**
		 * Builds a message-only entry, so productId stays 0.
		 */
		public ShopppingcartException(String content2) {
			content = content2;
		}
		
	}
	public class ShoppingcartPromsItem implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public Status supplyType;//商品状态
		public PromotionPrice promotionPrice;//商品价格
		
		public ShoppingcartPromsItem(){}
		/**
		 * Both parts are optional, so an empty object gives an item with both fields null.
		 */
		public ShoppingcartPromsItem(JSONObject subObject) throws JSONException{
			if (!subObject.isNull("supplyType")) {
				supplyType = new Status(subObject.getJSONObject("supplyType"));
			}
			if (!subObject.isNull("promotionPrice")) {
				promotionPrice = new PromotionPrice(subObject.getJSONObject("promotionPrice"));
			}
		}
	}
	
	public class PromotionPrice implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public float amount;//购物车中商品数量,可能为null
		public float saveMoney;//满减优惠现价格
		public float needMoney;//还需优惠金额
		public float minMoney;//最小优惠金额
		public float moreSaveMoney;//更多满减优惠金额
		public Status prom;//--满减种类 可能为null
			
		public PromotionPrice(){}
		/**
		 * Only "amount" and "prom" are optional. The four money values are required and go through
		 * Float.parseFloat.
		 */
		public PromotionPrice(JSONObject subObject) throws JSONException{
			if (!subObject.isNull("amount")) {
				amount = Float.parseFloat(subObject.getString("amount"));
			}
			saveMoney = Float.parseFloat(subObject.getString("saveMoney"));
			needMoney = Float.parseFloat(subObject.getString("needMoney"));
			minMoney = Float.parseFloat(subObject.getString("minMoney"));
			moreSaveMoney = Float.parseFloat(subObject.getString("moreSaveMoney"));
			if (!subObject.isNull("prom")) {
				prom = new Status(subObject.getJSONObject("prom"));
			}
		}
	}
	
	public class Quantity implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public int avalibleQuantity;//可购数量
		public State state;//查询状态
		
		/**
		 * Both "product" and "state" are required. The count comes from "avalibleQuantity" inside
		 * "product", and getInt throws if it is missing there.
		 */
		public Quantity(JSONObject subObject) throws JSONException{
			JSONObject product = subObject.getJSONObject("product");
			if (product != null && !product.equals("")) {
				avalibleQuantity = product.getInt("avalibleQuantity");
			}
			state = new State(subObject.getJSONObject("state"));
		}
	}
	
	public class ShopProductList implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8517633545835124349L;
		
		public State state;//查询状态
		public Pagination pagination;
		public List<ShopProduct> productList;
		
		public ShopProductList(){}
		
		/**
		 * state is required. productList stays null for a missing or empty array, and each element
		 * must pass ShopProduct.
		 */
		public ShopProductList(JSONObject subObject) throws JSONException{
			
			state = new State(subObject.getJSONObject("state"));
			
			if (!subObject.isNull("pagination")) {
				pagination = new Pagination(subObject.getJSONObject("pagination"));
			}
			
			if (!subObject.isNull("productList")) {
				JSONArray productList_Array = subObject.getJSONArray("productList");
				if (productList_Array != null && productList_Array.length() != 0) {
					productList = new ArrayList<ShopProduct>();
					for (int i = 0; i < productList_Array.length(); i++) {
						JSONObject json = productList_Array.getJSONObject(i);
						ShopProduct cate = new ShopProduct(json);
						productList.add(cate);
					}
				}
			}
		}
	}
	public class ShopProduct implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8517533545835124349L;
		
		public String author ;//作者，可能为null
		public int availableQuantity ;//当前可购数量，可能为null
		public String content ;//商品简介，可能为null
		public boolean hasCover ;//是否含有图，
		public long productId ;//商品id，
		public String imageUrl ;//商品图片，可能为null
		public float integerDiscount ;//折扣率，
		public float listPrice ;//定价，
		public String manufacturer ;//生产厂家名称，
		public int monthComment ;//一个月评论总数，
		public int monthSale ;//一个月销售总数，
		public int monthVisit ;//一个月访问总数，
		public String sellName;//售卖名称，
		public boolean onShelf;//上架
		public float rank;//评分，可能为null
		public float salePrice;//售价，
		public int weekSale ;//一周销售总数，
		
		public ShopProduct(){}
		/**
		 * The display name comes from the key "name" into sellName. rank is optional, while
		 * hasCover, onShelf and the week and month counters are required.
		 */
		public ShopProduct(JSONObject subObject) throws JSONException{
			if (!subObject.isNull("author")) {
				author = subObject.getString("author");
			}
			if (!subObject.isNull("availableQuantity")) {
				availableQuantity = subObject.getInt("availableQuantity");
			}
			if (!subObject.isNull("content")) {
				content = subObject.getString("content");
			}
			hasCover = subObject.getBoolean("hasCover");
			productId = subObject.getLong("id");
			if (!subObject.isNull("imageUrl")) {
				imageUrl = subObject.getString("imageUrl");
			}
			integerDiscount = Float.parseFloat(subObject.getString("integerDiscount"));
			listPrice = Float.parseFloat(subObject.getString("listPrice"));
			manufacturer = subObject.getString("manufacturer");
			monthComment = subObject.getInt("monthComment");
			monthSale = subObject.getInt("monthSale");
			monthVisit = subObject.getInt("monthVisit");
			sellName = subObject.getString("name");
			onShelf = subObject.getBoolean("onShelf");
			if (!subObject.isNull("rank")) {
				rank = Float.parseFloat(subObject.getString("rank"));
			}
			salePrice = Float.parseFloat(subObject.getString("salePrice"));
			weekSale = subObject.getInt("weekSale");
		}
	}
	
	
	public class Shop implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public long shopId;//店铺id
		public List<ShopItem> itemList;//商品列表/可能为null
		public String shopName;//店铺名称
		public float shopTotalSalePrice;//店铺现金总额
		public List<ShoppingcartPromsItem> shoppingcartProms;//可能为null
		public List<String> promInfos;
		
		public Shop(){}
		
		/**
		 * "id", "name" and "shopTotalSalePrice" are required. Promotions come from
		 * "shoppingCartPromList", and the item, promotion and promInfos lists each stay null when
		 * missing or empty.
		 */
		public Shop(JSONObject subObject) throws JSONException {
			shopId = subObject.getLong("id");
			if (!subObject.isNull("itemList")) {
				JSONArray itemList_Array = subObject.getJSONArray("itemList");
				if (itemList_Array != null && itemList_Array.length() != 0) {
					itemList = new ArrayList<ShopItem>();
					for (int i = 0; i < itemList_Array.length(); i++) {
						ShopItem shopItem = new ShopItem(itemList_Array.getJSONObject(i));
						itemList.add(shopItem);
					}
				}
			}
			shopName = subObject.getString("name");
			shopTotalSalePrice = Float.parseFloat(subObject.getString("shopTotalSalePrice"));
			if (!subObject.isNull("shoppingCartPromList")) {
				JSONArray shoppingCartPromList_Array = subObject.getJSONArray("shoppingCartPromList");
				if (shoppingCartPromList_Array != null && shoppingCartPromList_Array.length() != 0) {
					shoppingcartProms = new ArrayList<ShoppingcartPromsItem>();
					for (int i = 0; i < shoppingCartPromList_Array.length(); i++) {
						ShoppingcartPromsItem shopItem = new ShoppingcartPromsItem(shoppingCartPromList_Array.getJSONObject(i));
						shoppingcartProms.add(shopItem);
					}
				}
			}
			
			if (!subObject.isNull("promInfos")) {
				JSONArray promInfos_Array = subObject.getJSONArray("promInfos");
				if (promInfos_Array != null && promInfos_Array.length() != 0) {
					promInfos = new ArrayList<String>();
					for (int i = 0; i < promInfos_Array.length(); i++) {
						String promInfo = promInfos_Array.getString(i);
						promInfos.add(promInfo);
					}
				}
			}
		}
	}
	public class Gift implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public int sendNum;//数量
		public String giftName;//礼品名称
		public long giftId;//礼品id
		public Gift(){}
		
		/**
		 * All three keys are required, so one incomplete gift fails the ShopItem that lists it.
		 */
		public Gift(JSONObject subObject) throws JSONException{
			sendNum = subObject.getInt("sendNum");
			giftName = subObject.getString("giftName");
			giftId = subObject.getLong("giftId");
		}
	}
		public class ShopItem implements Serializable {
			/**serialVersionUID 序列号*/
			private static final long serialVersionUID = 8568933539635122149L;
			
			public List<Gift> gifts;//赠品列表
			public long id;//商品id
			public float listPrice;//定价,
			public String name;//名称
			public int points;//赠送积分
			public ShoppingCartSale productSale;//商品销售信息
			public int quantity;//购买数量
			public float salePrice;//卖价
			public float savePrice;//节省金额
			public Status supplyType;//供货信息
			public float totalListPrice;//该商品总定价
			public float totalSalePrice;//该商品总卖价
			
			public ShopItem(){}
			
			/**
			 * Price fields are required and parsed from text, and quantity and points are required
			 * ints. gifts, productSale and supplyType are optional. totalListPrice and
			 * totalSalePrice are stored as sent and not computed from quantity.
			 */
			public ShopItem(JSONObject subObject) throws JSONException {
				if (!subObject.isNull("gifts")) {
					JSONArray gifts_Array = subObject.getJSONArray("gifts");
					if (gifts_Array != null && gifts_Array.length() != 0) {
						gifts = new ArrayList<Gift>();
						for (int i = 0; i < gifts_Array.length(); i++) {
							Gift gift = new Gift(gifts_Array.getJSONObject(i));
							gifts.add(gift);
						}
					}
				}
				id = subObject.getLong("id");
				listPrice = Float.parseFloat(subObject.getString("listPrice"));
				name = subObject.getString("name");
				points = subObject.getInt("points");
				if (!subObject.isNull("productSale")) {
					productSale = new ShoppingCartSale(subObject.getJSONObject("productSale"));
				}
				quantity = subObject.getInt("quantity");
				salePrice = Float.parseFloat(subObject.getString("salePrice"));
				savePrice = Float.parseFloat(subObject.getString("savePrice"));
				if (!subObject.isNull("supplyType")) {
					supplyType = new Status(subObject.getJSONObject("supplyType"));
				}
				totalListPrice = Float.parseFloat(subObject.getString("totalListPrice"));
				totalSalePrice = Float.parseFloat(subObject.getString("totalSalePrice"));
			}
		}
		public class ShoppingCartState implements Serializable {
			/**serialVersionUID 序列号*/
			private static final long serialVersionUID = 8568933539635122149L;
			
			public ShoppingCart shoppingcart; 
			public List<ShopppingcartException> shopppingcartExceptions; 
			
			public State state;//查询状态
			
			public ShoppingCartState(){
							
			}
			
			/**
			 * Top of the cart parse: state is required, then the optional "shoppingCart" goes
			 * through ShoppingCart, which builds each Shop, which builds each ShopItem, so one bad
			 * item fails the whole cart. Exceptions come from the key "shopppingcartExceptions",
			 * spelled exactly so.
			 */
			public ShoppingCartState(JSONObject subObject) throws JSONException {
				state = new State(subObject.getJSONObject("state"));
				
				if (!subObject.isNull("shoppingCart")) {
					shoppingcart = new ShoppingCart(subObject.getJSONObject("shoppingCart"));
				}
				
				if (!subObject.isNull("shopppingcartExceptions")) {
					JSONArray exceArray = subObject.getJSONArray("shopppingcartExceptions");
					if (exceArray != null && exceArray.length() != 0) {
						shopppingcartExceptions = new ArrayList<ShopppingcartException>();
						for (int j = 0; j < exceArray.length(); j++) {
							ShopppingcartException exce = new ShopppingcartException(exceArray.getJSONObject(j));
							shopppingcartExceptions.add(exce);
						}
					}
				}
			}
		}
		public class ShoppingCart implements Serializable {
			/**serialVersionUID 序列号*/
			private static final long serialVersionUID = 8568933539635122149L;
			
			public int count;//商品总数量
			public String id;
			public int kind;//商品种类数量
			public float listPrice;//商品定价
			public float salePrice;//商品卖价
			public float saveMoney;//节省总金额
			public List<Shop> shops;//店铺列表
			
			public ShoppingCart(){}
			
			/**
			 * count, id, kind and the three amounts are required, and the cart id is kept as text.
			 * shops stays null when "shopList" is missing or empty.
			 */
			public ShoppingCart(JSONObject subObject) throws JSONException {
				count = subObject.getInt("count");
				id = subObject.getString("id");
				kind = subObject.getInt("kind");
				listPrice = Float.parseFloat(subObject.getString("listPrice"));
				salePrice = Float.parseFloat(subObject.getString("salePrice"));
				saveMoney = Float.parseFloat(subObject.getString("saveMoney"));
				
				if (!subObject.isNull("shopList")) {
					JSONArray shopList = subObject.getJSONArray("shopList");
					if (shopList != null && shopList.length() != 0) {
						shops = new ArrayList<Shop>();
						for (int i = 0; i < shopList.length(); i++) {
							shops.add(new Shop(shopList.getJSONObject(i)));
						}
					}
				}
			}
		}

	public class ShoppingCartSale implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public long id ;//商品id
		public String defaultImageUrl ;//商品默认图片
		public ShoppingCartSale(){}
		/**
		 * Both keys are required, including defaultImageUrl, unlike most image fields elsewhere.
		 */
		public ShoppingCartSale(JSONObject subObject) throws JSONException{
			id = subObject.getLong("id");
			defaultImageUrl = subObject.getString("defaultImageUrl");
		}
	}
	public class PresentcardList implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public Pagination pagination ;//分页
		public State state ;//查询状态
		public List<Presentcard> presentcardlist; //礼品卡列表
		public PresentcardList(){}
		/**
		 * state is required. The list comes from "presentCardList" and stays null when missing or
		 * empty.
		 */
		public PresentcardList(JSONObject subobject) throws JSONException{
			if(!subobject.isNull("pagination")){
				pagination = new Pagination(subobject.getJSONObject("pagination"));
			}
			state = new State(subobject.getJSONObject("state"));
			if(!subobject.isNull("presentCardList")){
				JSONArray presentcardArray = subobject.getJSONArray("presentCardList");
				if(presentcardArray!=null&&presentcardArray.length()!=0){
					presentcardlist = new ArrayList<PriviLiaEntity.Presentcard>();
					for(int i = 0;i<presentcardArray.length();i++){
						presentcardlist.add(new Presentcard(presentcardArray.getJSONObject(i)));
					}
				}
			}
			
		}
	}
	public class Presentcard implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public float balance; //可用余额
		 public float denomination;  //面值
		 public String endDate ; //过期时间
		 public boolean expired; //是否过期
		 public String id; //id
		 public Replier type; //类型  
		 public String state; //状态
		 
		 public Presentcard(){}
		 /**
		  * Only "id" is required and is kept as text. type is read through Replier, so only its
		  * name is kept.
		  */
		 public Presentcard(JSONObject subobject) throws JSONException{
			 if(!subobject.isNull("balance")){
				 balance = Float.parseFloat(subobject.getString("balance"));
			 }
			 if(!subobject.isNull("denomination")){
				 denomination = Float.parseFloat(subobject.getString("denomination"));
			 }
			 if(!subobject.isNull("endDate")){
				 endDate = subobject.getString("endDate");
			 }
			 if(!subobject.isNull("expired")){
				 // Boolean.parseBoolean gives true only for the text "true" in any letter case.
				 // Anything else, including "1", gives false.
				 expired = Boolean.parseBoolean(subobject.getString("expired"));
			 }
				id = subobject.getString("id");
			 if(!subobject.isNull("type")){
				 type = new Replier(subobject.getJSONObject("type"));
			 }
			 if(!subobject.isNull("state")){
				 state = subobject.getString("state");
			 }
			 
		 }
	}
	public class PresentList implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public Pagination pagination ;//分页
		public State state ;//查询状态
		public List<Present> presentList ; //礼券列表
		public PresentList(){}
		/**
		 * state is required. presentList stays null for a missing or empty array, and every
		 * element must pass Present.
		 */
		public PresentList(JSONObject subobject) throws JSONException{
			if(!subobject.isNull("pagination")){
				pagination = new Pagination(subobject.getJSONObject("pagination"));
			}
			state = new State(subobject.getJSONObject("state"));
			if(!subobject.isNull("presentList")){
				JSONArray presentArray = subobject.getJSONArray("presentList");
				if(presentArray!=null&&presentArray.length()!=0){
					presentList = new ArrayList<PriviLiaEntity.Present>();
					for(int i = 0;i<presentArray.length();i++){
						presentList.add(new Present(presentArray.getJSONObject(i)));
					}
				}
			}
			
		}
	
	}

	public class Present implements Serializable{
	/**serialVersionUID 序列号*/
	private static final long serialVersionUID = 8568933539635122149L;
	public float value; //金额
	public String state ; //状态
	public long id ; //id
	public String startDate ; //开始时间
	public String endDate ; //过期时间
	public String source ; //来源
	public String description ; //描述
	public Present(){}
	/**
	 * Every key is required, so a gift voucher lacking any field fails the whole PresentList.
	 */
	public Present(JSONObject subobject) throws JSONException{
		value = Float.parseFloat(subobject.getString("value"));
		state = subobject.getString("state");
		id = subobject.getLong("id");
		startDate = subobject.getString("startDate");
		endDate = subobject.getString("endDate");
		source = subobject.getString("source");
		description = subobject.getString("description");
		
	}
}

	public class BoughtSale implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public boolean canSale;//该商品是否能正常销售
		public long productId;//商品，
		public Status saleStatus;//商品状态 可能为null
		public float listPrice;//定价 可能为null
		public String subheading;//副标题 可能为null
		public String sellName;//售卖名称 可能为null
		public float salePrice;//售卖价格，可能为null
		public Status supplyType;//供货方式，可能为null
		public int integerDiscount;//折扣，可能为null
		public BoughtSale(){}
		/**
		 * Only "canSale" and "id" are required. Every other field keeps its default when absent,
		 * so a 0 price may mean the key was missing.
		 */
		public BoughtSale(JSONObject subobject) throws JSONException{
		canSale = subobject.getBoolean("canSale");
		productId = subobject.getLong("id");
		if(!subobject.isNull("saleStatus")){
			saleStatus = new Status(subobject.getJSONObject("saleStatus"));
		}
		 if(!subobject.isNull("listPrice")){
			 listPrice = Float.parseFloat(subobject.getString("listPrice"));
		 }
		 if(!subobject.isNull("subheading")){
			 subheading = subobject.getString("subheading");
		 }
		 if(!subobject.isNull("sellName")){
			 sellName = subobject.getString("sellName");
		 }
		 if(!subobject.isNull("salePrice")){
			 salePrice = Float.parseFloat(subobject.getString("salePrice"));
		 }
		 if(!subobject.isNull("supplyType")){
			 supplyType = new Status(subobject.getJSONObject("supplyType"));
		 }
		 if(!subobject.isNull("integerDiscount")){
			 integerDiscount = subobject.getInt("integerDiscount");
		 }
		 		
		
		}
}
	public class OrderProduct implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public ProductSale productSale = null;//商品，可能为null
		public float salePrice = 0;//售卖价格
		public int purchaseQuantity = 0;//购买数量
		
		public OrderProduct(){
			
		}
		/**
		 * "salePrice" and "purchaseQuantity" are required. productSale is optional and stays null.
		 */
		public OrderProduct(JSONObject subobject) throws JSONException{
			if (!subobject.isNull("productSale")) {
				productSale = new ProductSale(subobject.getJSONObject("productSale"));
			}
			salePrice = Float.parseFloat(subobject.getString("salePrice"));
			purchaseQuantity =subobject.getInt("purchaseQuantity");
		}
	}
	
	public class Logistics implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public String time = null;//时间
		public String context = null;//详情
		
		public Logistics() {
		}

		/**
		 * Both keys are required, so one incomplete tracking entry fails the whole OrderLogistics.
		 */
		public Logistics(JSONObject subobject) throws JSONException {
			time = subobject.getString("time");
			context = subobject.getString("context");
		}
	}
	
	public class NotifyProductSale implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public int avgRank = 0;//评分，
		public int commentSum = 0;//评价数，可能为null
		public List<Description> descriptionList = null;//描述列表，可能为null
		public long productId = 0;//商品，
		public List<Image> imageList = null;//商品图片列表，可能为null
		public int integerDiscount = 0;//折扣率，
		public float listPrice = 0;//定价，
		public String manufacturer = null;//生产厂家名称，可能为null
		public String productionDate = null;//出版日期，可能为null
		public int rankSum = 0;//评分数，
		public float salePrice = 0;//售卖价格，
		public Status saleStatus = null;//售卖状态，可能为null
		public String sellName = null;//售卖名称，可能为null
		public String subheading = null;//副标题，可能为null
		public Status supplyType = null;//供货方式，可能为null
		
		public NotifyProductSale() {
		};
		
		/**
		 * Every key is optional, including "id", so productId may stay 0 and each list may stay
		 * null.
		 */
		public NotifyProductSale(JSONObject subObject) throws JSONException {
			if (!subObject.isNull("avgRank")) {
				// avgRank is an int here, while Product keeps its rating as a float.
				avgRank = subObject.getInt("avgRank");
			}
			if (!subObject.isNull("commentSum")) {
				commentSum = subObject.getInt("commentSum");
			}
			if (!subObject.isNull("descriptionList")) {
				JSONArray decriptionArray = subObject.getJSONArray("descriptionList");
				if (decriptionArray != null && decriptionArray.length() != 0) {
					descriptionList = new ArrayList<Description>();
					for (int i = 0; i < decriptionArray.length(); i++) {
						descriptionList.add(new Description(decriptionArray.getJSONObject(i)));
					}
				}
			}
			if (!subObject.isNull("id")) {
				productId = subObject.getLong("id");
			}
			if (!subObject.isNull("imageList")) {
				JSONArray imageArray = subObject.getJSONArray("imageList");
				if (imageArray != null && imageArray.length() != 0) {
					imageList = new ArrayList<Image>();
					for (int i = 0; i < imageArray.length(); i++) {
						imageList.add(new Image(imageArray.getJSONObject(i)));
					}
				}
			}
			if (!subObject.isNull("integerDiscount")) {
				integerDiscount = subObject.getInt("integerDiscount");
			}
			if (!subObject.isNull("listPrice")) {
				listPrice = Float.parseFloat(subObject.getString("listPrice"));
			}
			if (!subObject.isNull("manufacturer")) {
				manufacturer = subObject.getString("manufacturer");
			}
			if (!subObject.isNull("productionDate")) {
				productionDate = subObject.getString("productionDate");
			}
			if (!subObject.isNull("rankSum")) {
				rankSum = subObject.getInt("rankSum");
			}
			if (!subObject.isNull("salePrice")) {
				salePrice = Float.parseFloat(subObject.getString("salePrice"));
			}
			if (!subObject.isNull("saleStatus")) {
				saleStatus = new Status(subObject.getJSONObject("saleStatus"));
			}
			if (!subObject.isNull("sellName")) {
				sellName = subObject.getString("sellName");
			}
			if (!subObject.isNull("subheading")) {
				subheading = subObject.getString("subheading");
			}
			if (!subObject.isNull("supplyType")) {
				supplyType = new Status(subObject.getJSONObject("supplyType"));
			}
		}
	}
	
	public class ArrivalList implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public List<Arrival> arrivalList = null;//到货通知列表
		public List<Arrival> priceReduceList = null;//降价通知列表
		public Pagination pagination = null;//分页，可能为null
		public State state = null;//查询状态
		
		public ArrivalList(){
		}
		/**
		 * Both lists hold Arrival entries. "state" is read last and is required.
		 */
		public ArrivalList(JSONObject subobject) throws JSONException {
			if (!subobject.isNull("arrivalList")) {
				JSONArray arrivalListArray = subobject.getJSONArray("arrivalList");
				if (arrivalListArray != null && arrivalListArray.length() != 0) {
					arrivalList = new ArrayList<Arrival>();
					for (int i = 0; i < arrivalListArray.length(); i++) {
						arrivalList.add(new Arrival(arrivalListArray.getJSONObject(i)));
					}
				}
			}
			
			if (!subobject.isNull("priceReduceList")) {
				JSONArray priceReduceListArray = subobject.getJSONArray("priceReduceList");
				if (priceReduceListArray != null && priceReduceListArray.length() != 0) {
					priceReduceList = new ArrayList<Arrival>();
					for (int i = 0; i < priceReduceListArray.length(); i++) {
						priceReduceList.add(new Arrival(priceReduceListArray.getJSONObject(i)));
					}
				}
			}
			if (!subobject.isNull("pagination")) {
				pagination = new Pagination(subobject.getJSONObject("pagination"));
			}
			state = new State(subobject.getJSONObject("state"));
		}
	}

	public class Arrival implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public long id;//订阅id
		public NotifyProductSale productSale;//商品
		
		public Arrival() {
		};
		
		/**
		 * Both "id" and "productSale" are required, so an arrival entry without its product
		 * throws.
		 */
		public Arrival(JSONObject subObject) throws JSONException {
			id = subObject.getLong("id");
			productSale = new NotifyProductSale(subObject.getJSONObject("productSale"));
		}
	}
	public class Attention implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
			
		public State state;//查询状态
		public Performance performance;//商品信息
			
		public Attention(){};
		/**
		 * Both parts are optional and stay null when absent.
		 */
		public Attention(JSONObject subObject) throws JSONException {
			if(!subObject.isNull("state")){
				state = new State(subObject.getJSONObject("state"));
			}
			if(!subObject.isNull("performance")){
				performance = new Performance(subObject.getJSONObject("performance"));
			}
		}
	}
	public class Performance implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public int totalDigging;//点赞总数
		public int totalFavorite;//收藏总数
		public int totalSale;//销售总数
		public Performance(){}
		/**
		 * All three counters are required whenever a "performance" object is present.
		 */
		public Performance(JSONObject subObject) throws JSONException{
			totalDigging = subObject.getInt("totalDigging");
			totalFavorite = subObject.getInt("totalFavorite");
			totalSale = subObject.getInt("totalSale");
		}
	}
	/**
	 * Unlike its siblings, it does not implement Serializable.
	 */
	public class CancelState {
		
		public State state;//查询状态 
		public int result;// 操作结果，
		public String orderId;//订单id
		
		public CancelState() {
		}
		/**
		 * state is required. result stays 0 and orderId null when their keys are absent.
		 */
		public CancelState(JSONObject subObject) throws JSONException {
			state = new State(subObject.getJSONObject("state"));
			if (!subObject.isNull("result")) {
				result = subObject.getInt("result");
			}
			if (!subObject.isNull("orderId")) {
				orderId = subObject.getString("orderId");
			}
		}
		
	}
	
	public class Question implements Serializable {
		/** serialVersionUID 序列号 */
		private static final long serialVersionUID = 8568933539635122149L;
		
		public String askTime;//提问时间
		public String content;//提问内容
		public long questionId;//提问id，
		public NotifyProductSale productSale;//商品
		public boolean reply;//是否答复，可能为null
		public List<QuestionReply> replyList;//回复列表，可能为null
		public String title;//标题，可能为null
		
		public Question(){}
		/**
		 * "askTime", "content" and "id" are required. reply is parsed with Boolean.parseBoolean,
		 * so only the text "true" in any letter case gives true.
		 */
		public Question(JSONObject subObject) throws JSONException{
			askTime = subObject.getString("askTime");
			content = subObject.getString("content");
			questionId = subObject.getLong("id");
			if (!subObject.isNull("productSale")) {
				productSale = new NotifyProductSale(subObject.getJSONObject("productSale"));
			}
			if (!subObject.isNull("reply")) {
				reply = Boolean.parseBoolean(subObject.getString("reply"));
			}
			if (!subObject.isNull("replyList")) {
				JSONArray replyListArray = subObject.getJSONArray("replyList");
				if (replyListArray != null && replyListArray.length() != 0) {
					replyList = new ArrayList<QuestionReply>();
					for (int i = 0; i < replyListArray.length(); i++) {
						replyList.add(new QuestionReply(replyListArray.getJSONObject(i)));
					}
				}
			}
			if (!subObject.isNull("title")) {
				title = subObject.getString("title");
			}
		}
	}
	
	public class QuestionList implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public List<Question> questionList;//提问列表
		public Pagination pagination;//分页，可能为null
		public State state;//查询状态
		
		public QuestionList() {
		};
		
		/**
		 * questionList stays null for a missing or empty array. "state" is read last and is
		 * required.
		 */
		public QuestionList(JSONObject subObject) throws JSONException {
			if (!subObject.isNull("questionList")) {
				JSONArray questionListArray = subObject.getJSONArray("questionList");
				if (questionListArray != null && questionListArray.length() != 0) {
					questionList = new ArrayList<Question>();
					for (int i = 0; i < questionListArray.length(); i++) {
						questionList.add(new Question(questionListArray.getJSONObject(i)));
					}
				}
			}
			if (!subObject.isNull("pagination")) {
				pagination = new Pagination(subObject.getJSONObject("pagination"));
			}
			state = new State(subObject.getJSONObject("state"));
		}
	}
	public class QuestionReply implements Serializable {
		/** serialVersionUID 序列号 */
		private static final long serialVersionUID = 8568933539635122149L;
		
		public String content;//回复内容，
		public long id;//回复id，可能为null
		public QuestionReplier replier;//回复者，可能为null
		public String replyTime;//回复时间，
		
		public QuestionReply() {
		}

		/**
		 * "content" and "replyTime" are required, while id and replier are optional.
		 */
		public QuestionReply(JSONObject subObject) throws JSONException {
			content = subObject.getString("content");
			if (!subObject.isNull("id")) {
				id = subObject.getLong("id");
			}
			if (!subObject.isNull("replier")) {
				replier = new QuestionReplier(subObject.getJSONObject("replier"));
			}
			replyTime = subObject.getString("replyTime");
		}
	}
	public class QuestionReplier implements Serializable {
		/** serialVersionUID 序列号 */
		private static final long serialVersionUID = 8568933539635122149L;
		
		public String displayName;//显示名，
		
		public QuestionReplier() {
		}

		/**
		 * The single key is required whenever a "replier" object is present.
		 */
		public QuestionReplier(JSONObject subObject) throws JSONException {
			displayName = subObject.getString("displayName");
		}
	}
	
	public class ComplaintList implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public List<CustomerComplaint> customerComplaint;//投诉列表，可能为null
		public Pagination pagination;//分页，可能为null
		public State state;//查询状态
		
		public ComplaintList() {
		}
		
		/**
		 * The list comes from the key "customerComplaint" and stays null when missing or empty.
		 */
		public ComplaintList(JSONObject subObject) throws JSONException {
			if (!subObject.isNull("customerComplaint")) {
				JSONArray complaintArray = subObject.getJSONArray("customerComplaint");
				if (complaintArray != null && complaintArray.length() != 0) {
					customerComplaint = new ArrayList<CustomerComplaint>();
					for (int i = 0; i < complaintArray.length(); i++) {
						customerComplaint.add(new CustomerComplaint(complaintArray.getJSONObject(i)));
					}
				}
			}
			if (!subObject.isNull("pagination")) {
				pagination = new Pagination(subObject.getJSONObject("pagination"));
			}
			state = new State(subObject.getJSONObject("state"));
		}
	}
	
	public class CustomerComplaint implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public String id;//投诉id
		public String content;//投诉内容
		public String createTime;//创建时间
		public String title;//标题
		public String phone;//电话
		public ClassId order;//订单，可能为null
		public String updateTime;//更新时间，可能为null
		public String email;//邮箱
		public Status state;//处理状态
		public List<QuestionReply> replyList;//回复列表，可能为null
		
		public CustomerComplaint() {
		}
		
		/**
		 * "state" here is parsed as a Status (id and name), not as State, so it needs a "name"
		 * key. id, content, createTime, title, phone and email are also required.
		 */
		public CustomerComplaint(JSONObject subObject) throws JSONException {
			id = subObject.getString("id");
			content = subObject.getString("content");
			createTime = subObject.getString("createTime");
			title = subObject.getString("title");
			phone = subObject.getString("phone");
			if (!subObject.isNull("order")) {
				order = new ClassId(subObject.getJSONObject("order"));
			}
			if (!subObject.isNull("updateTime")) {
				updateTime = subObject.getString("updateTime");
			}
			email = subObject.getString("email");
			state = new Status(subObject.getJSONObject("state"));
			if (!subObject.isNull("replyList")) {
				JSONArray replyListArray = subObject.getJSONArray("replyList");
				if (replyListArray != null && replyListArray.length() != 0) {
					replyList = new ArrayList<QuestionReply>();
					for (int i = 0; i < replyListArray.length(); i++) {
						replyList.add(new QuestionReply(replyListArray.getJSONObject(i)));
					}
				}
			}
		}
	}
	
	public class Invoice implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public String content = null;//发票内容，
		public String title = null;//发票抬头，
		public String consignee;//发票收货人，
		
		public Invoice() {
		}

		/**
		 * All three keys are required, so one incomplete invoice fails the Order that lists it.
		 */
		public Invoice(JSONObject subobject) throws JSONException {
			content = subobject.getString("content");
			title = subobject.getString("title");
			consignee = subobject.getString("consignee");
		}
	}
	
	public class Address implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8283474101491406950L;
		
		public String address; //街道地址
		public long  addressId;     //id  
		public Status city; //城市   
		public String consignee; //收货人
		public Status country; //国家  
		public Status deliveryType; //配送方式 ，可能为null
		public Status district; //县,区，可能为null
		public String email; // 邮箱，可能为null
		public String mobile; // 手机，可能为null
		public String phone; // 固定电话，可能为null
		public Status province; //省  
		public boolean usual; //是否默认地址，可能为null
		public String zipCode; //邮政编码，可能为null
		public Status payment;
		
		public Address(){}
		/**
		 * "id", "address", "city", "consignee", "country" and "province" are required. usual is
		 * true only for the text "true" in any letter case.
		 */
		public Address(JSONObject subobject) throws JSONException{
			addressId = subobject.getLong("id");
			address = subobject.getString("address");
			city = new Status(subobject.getJSONObject("city"));
			consignee = subobject.getString("consignee");
			country = new Status(subobject.getJSONObject("country"));
			if(!subobject.isNull("deliveryType")){
				deliveryType = new Status(subobject.getJSONObject("deliveryType"));
			}
			if(!subobject.isNull("district")){
				district = new Status(subobject.getJSONObject("district"));
			}
			if(!subobject.isNull("email")){
				email = subobject.getString("email");
			}
			if(!subobject.isNull("mobile")){
				mobile = subobject.getString("mobile");
			}
			if(!subobject.isNull("phone")){
			phone = subobject.getString("phone");
			}
			province = new Status(subobject.getJSONObject("province"));
			if(!subobject.isNull("usual")){
				usual = Boolean.parseBoolean(subobject.getString("usual"));
			}
			if(!subobject.isNull("zipCode")){
				zipCode = subobject.getString("zipCode");
			}
			
		}
	}
	
	public class AddressList implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = -4999831260212615043L;
		
		public List<Address> addressList; //地址列表，可能为null
		public State state;      //查询状态
		public AddressList(){}
		/**
		 * state is read first and is required. addressList stays null when "addressList" is
		 * missing or empty.
		 */
		public AddressList(JSONObject subobject) throws JSONException{
			 state = new State(subobject.getJSONObject("state"));
			 if(!subobject.isNull("addressList")){
				 JSONArray addrlistarray = subobject.getJSONArray("addressList");
				 if(addrlistarray != null && addrlistarray.length() !=0){
					addressList = new ArrayList<Address>();
					for(int i = 0;i<addrlistarray.length();i++){
						addressList.add(new Address(addrlistarray.getJSONObject(i)));
					}
				 }	
			 }
		}
	}
	
	public class Order implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public Consignee consignee = null;//收货人，可能为null
		public String createTime;//创建时间，
		public String orderId;//订单id，
		public List<Payment> paymentList = null;//支付信息列表，可能为null
		public Status processStatus ;//处理状态，可能为null
		public float requidPayMoney;//需要支付的钱包金额，可能为null,
		public float advanceMoney;//库存提前购支付金额，可能为null,
		public float totalPayMoney;//支付总金额，可能为null
		public Status paymentStatus;//支付状态，可能为null
		public float saveMoney ;//优惠金额，可能为null
		public List<OrderProduct> itemList = null;//商品信息列表，可能为null
		public List<OrderPromotion> promotionList = null;//订单优惠，可能为null
		public Status payType ; //支付方式，可能为null
		public float salePrice ; //消费金额，
		public DeliveryCompany deliveryCompany ; //快递公司信息，可能为null
		public float deliveryFee = 0;//配送费用，
		public List<Invoice> invoiceList;//发票信息，可能为空
		public Status deliveryType;//配送方式,可能为null
		public Order(){}
		/**
		 * Only "createTime" and "id" are required, and every other part is guarded. Money values
		 * go through Float.parseFloat, and deliveryFee keeps its initial 0 when the key is absent.
		 */
		public Order(JSONObject subobject) throws JSONException{
			// The consignee is built only when the key holds a non-null value. If that value is
			// not a JSON object, getJSONObject throws.
			if(!subobject.isNull("consignee") && subobject.getJSONObject("consignee")!=null&&!subobject.getJSONObject("consignee").equals("") ){
				consignee = new Consignee(subobject.getJSONObject("consignee"));
			}
			createTime = subobject.getString("createTime");
			orderId = subobject.getString("id");
			if(!subobject.isNull("requidPayMoney")){
				requidPayMoney = Float.parseFloat(subobject.getString("requidPayMoney"));
			}
			if(!subobject.isNull("advanceMoney")){
				advanceMoney = Float.parseFloat(subobject.getString("advanceMoney"));
			}
			if(!subobject.isNull("paymentList")){ 
			JSONArray paylist = subobject.getJSONArray("paymentList");
			if(paylist !=null && paylist.length() != 0){
				paymentList = new ArrayList<Payment>();
				for(int i = 0 ; i < paylist.length(); i++){
					paymentList.add(new Payment(paylist.getJSONObject(i)));
				}
				
			  }
			}
			if(!subobject.isNull("processStatus")){
			processStatus = new Status(subobject.getJSONObject("processStatus"));
			}
			if(!subobject.isNull("totalPayMoney")){
				totalPayMoney = Float.parseFloat(subobject.getString("totalPayMoney"));
			}
			if(!subobject.isNull("paymentStatus")){
				paymentStatus = new Status(subobject.getJSONObject("paymentStatus"));
			}
			if(!subobject.isNull("saveMoney")){
				saveMoney = Float.parseFloat(subobject.getString("saveMoney"));
			}
			if(!subobject.isNull("itemList")){
				JSONArray itemlistarray = subobject.getJSONArray("itemList");
				if(itemlistarray !=null && itemlistarray.length() != 0){
					itemList = new ArrayList<OrderProduct>();
					for(int i = 0 ; i < itemlistarray.length(); i++){
						itemList.add(new OrderProduct(itemlistarray.getJSONObject(i)));
					}
				}
			}
			if(!subobject.isNull("promotionList")){
				JSONArray promotionListarray = subobject.getJSONArray("promotionList");
				if(promotionListarray !=null && promotionListarray.length() != 0){
					promotionList = new ArrayList<OrderPromotion>();
					for(int i = 0 ; i < promotionListarray.length(); i++){
						promotionList.add(new OrderPromotion(promotionListarray.getJSONObject(i)));
					}
				}
			}
			if(!subobject.isNull("payType")){
				payType = new Status(subobject.getJSONObject("payType"));
			}
			if(!subobject.isNull("salePrice")){
				salePrice = Float.parseFloat(subobject.getString("salePrice"));
			}
			if(!subobject.isNull("deliveryCompany")){
			deliveryCompany = new DeliveryCompany(subobject.getJSONObject("deliveryCompany"));
			}
			if(!subobject.isNull("deliveryFee")){
				deliveryFee = Float.parseFloat(subobject.getString("deliveryFee"));
			}
			if(!subobject.isNull("invoiceList")){
				JSONArray invoicelistarray = subobject.getJSONArray("invoiceList");
				if(invoicelistarray!= null && invoicelistarray.length()!=0){
					invoiceList = new ArrayList<Invoice>();
					for(int i = 0;i<invoicelistarray.length();i++){
						invoiceList.add(new Invoice(invoicelistarray.getJSONObject(i)));
					}
					
				}
			}
			if(!subobject.isNull("deliveryType")){
				deliveryType = new Status(subobject.getJSONObject("deliveryType"));
			}
		}
	}
	public class Payment  implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public String name;//支付名称说明，可能为null
		public Status payment ;//单独付款方式，可能为null
		public float payMoney;//该付款的金额，可能为null
		public boolean pay;//是否支付，可能为null
		public String payTime;//付款时间，可能为null
		
		public Payment(){}
		/**
		 * Every key is optional. pay is true only for the text "true" in any letter case.
		 */
		public Payment(JSONObject subobject) throws JSONException{
			if(!subobject.isNull("payment")){
				JSONObject pay= subobject.getJSONObject("payment");
				payment =new Status(pay);
			}
			if(!subobject.isNull("payMoney")){
				payMoney = Float.parseFloat(subobject.getString("payMoney"));
			}
			if(!subobject.isNull("pay")){
			pay = Boolean.parseBoolean(subobject.getString("pay"));
			}
			if(!subobject.isNull("payTime")){
				payTime = subobject.getString("payTime");
			}
		}
	}
	
	public class OrderList implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public State state;//查询状态，可能为null
		public Pagination pagination;//分页，可能为null
		public List<Order> orderList;//订单列表，可能为null
		
		public OrderList(){}
		/**
		 * Every part is optional. Each order must still carry "createTime" and "id" or the whole
		 * list fails.
		 */
		public OrderList(JSONObject subobject) throws JSONException{
			if(!subobject.isNull("state")){
				state = new State(subobject.getJSONObject("state"));
			}
			if(!subobject.isNull("pagination")){
				pagination = new Pagination(subobject.getJSONObject("pagination"));
			}
			if(!subobject.isNull("orderList")){
				JSONArray orderListarray = subobject.getJSONArray("orderList");
				if(orderListarray != null && orderListarray.length() != 0){
					orderList = new ArrayList<PriviLiaEntity.Order>();
					for(int i = 0;i<orderListarray.length();i++){
						orderList.add(new Order(orderListarray.getJSONObject(i)));
					}
				}
			}
			
		}
	}
	
	public class OrderDetail implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public State state;//查询状态
		public Order order;//订单
		
		public OrderDetail(){}
		/**
		 * Both "state" and "order" are required, with no isNull guard.
		 */
		public OrderDetail(JSONObject subobject) throws JSONException{
			state = new State(subobject.getJSONObject("state"));
			order = new Order(subobject.getJSONObject("order"));
		}
	}
	
	public class OrderGenorder implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8517533545835124349L;
		
		public State state;//查询状态
		public GenOrderForm genOrderForm;//支付表单，可能为null
		
		public OrderGenorder(){}
		/**
		 * state is required. genOrderForm is null when absent, and all six of its keys are
		 * required when present.
		 */
		public OrderGenorder(JSONObject subobject) throws JSONException{
			state = new State(subobject.getJSONObject("state"));
			if(!subobject.isNull("genOrderForm")){
				genOrderForm = new GenOrderForm(subobject.getJSONObject("genOrderForm"));
			}
		}
	}
	
	public class OrderPayment implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public List<Status> paymentList;//支付方式列表，可能为null
		public State state;//查询状态
		
		public OrderPayment(){}
		/**
		 * paymentList stays null for a missing or empty array. "state" is read last and is
		 * required.
		 */
		public OrderPayment(JSONObject subobject) throws JSONException{
			if(!subobject.isNull("paymentList")){
				JSONArray paymentListarray = subobject.getJSONArray("paymentList");
				if(paymentListarray != null && paymentListarray.length() != 0){
					paymentList = new ArrayList<Status>();
					for(int i = 0;i<paymentListarray.length();i++){
						paymentList.add(new Status(paymentListarray.getJSONObject(i)));
					}
				}
			}
			state = new State(subobject.getJSONObject("state"));
		}
	}

	public class Tag implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public long tagId;//标签id
		public String createTime;//添加日期，可能为null
		public int count = 0;//标签数量，可能为null
		public String tagName;//标签名称，可能为null
		
		public Tag() {
		}
		/**
		 * Only "id" is required. count starts at 0 and stays 0 when absent.
		 */
		public Tag(JSONObject subobject) throws JSONException {
			tagId = subobject.getLong("id");
			if (!subobject.isNull("createTime")) {
				createTime = subobject.getString("createTime");
			}
			if (!subobject.isNull("count")) {
				count = subobject.getInt("count");
			}
			if (!subobject.isNull("tagName")) {
				tagName = subobject.getString("tagName");
			}
		}
	}
	
	public class TagList implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public List<Tag> tagList;//标签列表，可能为null
		public Pagination pagination;
		public State state;
		
		public TagList(){}
		/**
		 * tagList stays null for a missing or empty array, and "state" is required.
		 */
		public TagList(JSONObject subobject) throws JSONException{
			if(!subobject.isNull("tagList")){
				JSONArray tagArray = subobject.getJSONArray("tagList");
				if(tagArray != null && tagArray.length() != 0){
					tagList = new ArrayList<PriviLiaEntity.Tag>();
					for(int i = 0;i<tagArray.length();i++){
						tagList.add(new Tag(tagArray.getJSONObject(i)));
					}
				}
			}
			if(!subobject.isNull("pagination")){
				pagination = new Pagination(subobject.getJSONObject("pagination"));
			}
			state = new State(subobject.getJSONObject("state"));
		}
	}
	public class OrderPromotion implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public Status type;//订单优惠交易类型，可能为null
		public float saveMoney;//优惠金额
		
		public OrderPromotion(){}
		/**
		 * Both keys are optional, so saveMoney stays 0 when absent.
		 */
		public OrderPromotion(JSONObject subobject) throws JSONException{
			if(!subobject.isNull("type")){
				type = new Status(subobject.getJSONObject("type"));
			}
			if(!subobject.isNull("saveMoney")){
				saveMoney = Float.parseFloat(subobject.getString("saveMoney"));
			}
		}
	}
	public class OrderState implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public State state;//查询状态
		public OrderLogistics orderLogistics;//订单物流信息
		
		public OrderState(){}
		/**
		 * Both parts are required. The "order" object is parsed as OrderLogistics, which needs
		 * "id".
		 */
		public OrderState(JSONObject subobject) throws JSONException{
			state = new State(subobject.getJSONObject("state"));
			orderLogistics = new OrderLogistics(subobject.getJSONObject("order"));
		}
	}
	public class OrderLogistics implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public String orderId; //订单id
		public List<Logistics> logisticsList;//物流信息列表
		public String deliveryTime; //配送时间，可能为null
		public String deliverycode; //配送代码，可能为null
		public DeliveryCompany deliveryCompany; //配送公司，可能为null
		public Status paymentStatus; //支付状态可能为null
		
		public OrderLogistics(){}
		/**
		 * Only "id" is required. The logistics list stays null when missing or empty.
		 */
		public OrderLogistics(JSONObject subobject) throws JSONException{
			orderId = subobject.getString("id");
			if(!subobject.isNull("logisticsList")){
				JSONArray  logisticsListArray = subobject.getJSONArray("logisticsList");
				if(logisticsListArray!=null && logisticsListArray.length()!=0){
					logisticsList = new ArrayList<PriviLiaEntity.Logistics>();
					for(int i =0;i<logisticsListArray.length();i++){
						logisticsList.add(new Logistics(logisticsListArray.getJSONObject(i)));
					}
				}
			}
			
			if(!subobject.isNull("deliveryTime")){
			deliveryTime = subobject.getString("deliveryTime");
			}
			// The JSON key is "deliveryCode" with a capital C, stored in deliverycode.
			if(!subobject.isNull("deliveryCode")){
			deliverycode = subobject.getString("deliveryCode");
			}
			if(!subobject.isNull("deliveryCompany")){
			deliveryCompany = new DeliveryCompany(subobject.getJSONObject("deliveryCompany"));
			}
			if(!subobject.isNull("paymentStatus")){
			paymentStatus = new Status(subobject.getJSONObject("paymentStatus"));
			}
			
		}
	}
	public class ShopResult implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public State state;//查询状态
		public ShopInfo shop;//店铺信息
		public List<SearchCategoryItem> shopCategoryList;//店铺书城分类信息，
		public List<String> serviceTimeList;//店铺售后时间，
		/**
		 * Holds the rating rounded to a whole number by the constructor, not the raw value.
		 */
		public int shopAverageRank;
		
		public ShopResult(){}
		/**
		 * state is required. shop, the category tree and the service times are optional, and the
		 * categories are built as recursive SearchCategoryItem nodes.
		 */
		public ShopResult(JSONObject subobject) throws JSONException{
			state = new State(subobject.getJSONObject("state"));
			if (!subobject.isNull("shop")) {
				shop = new ShopInfo(subobject.getJSONObject("shop"));
			}
			
			if (!subobject.isNull("shopCategoryList")) {
				JSONArray shopCategoryListArray = subobject.getJSONArray("shopCategoryList");
				if (shopCategoryListArray != null && shopCategoryListArray.length() != 0) {
					shopCategoryList = new ArrayList<PriviLiaEntity.SearchCategoryItem>();
					for(int i = 0;i<shopCategoryListArray.length();i++){
						shopCategoryList.add(new SearchCategoryItem(shopCategoryListArray.getJSONObject(i)));
					}
				}
			}
			if(!subobject.isNull("serviceTimeList")){
				JSONArray serviceTimeListArray = subobject.getJSONArray("serviceTimeList");
				if(serviceTimeListArray!=null&&serviceTimeListArray.length()!=0){
					serviceTimeList = new ArrayList<String>();
					for(int i = 0;i<serviceTimeListArray.length();i++){
						serviceTimeList.add(serviceTimeListArray.getString(i));
					}
				}
			}
			
			if(!subobject.isNull("shopAverageRank")){
				// 四舍五入为整数
				float shopAverageRanks = Float.parseFloat(subobject.getString("shopAverageRank"));
				int rank = (int)shopAverageRanks;
				// Rounds half up by truncating and checking the remainder: 4.5 gives rank 4 and
				// remainder 0.5, so 5, while 4.49 stays 4. The int cast truncates toward zero, so
				// this is half-up only for non-negative values.
				if(shopAverageRanks-rank>=0.5F){
					shopAverageRank = rank+1 ;
				}else{
					shopAverageRank = rank;
				}
			}
			
		}
	}
	public class ShopInfo implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public String address;//店铺地址
		public String shopName;//店铺名称
		public String activeDate;//店铺开店时间
		public String createDate;//店铺生成时间
		public String logoUrl; // 图标路径
		public String serviceTel;//店铺电话号码
		
		public ShopInfo(){}
		
		/**
		 * All six keys are required, so a "shop" object missing any of them fails the whole
		 * ShopResult.
		 */
		public ShopInfo(JSONObject subobject) throws JSONException{
			address = subobject.getString("address");
			shopName = subobject.getString("shopName");
			activeDate = subobject.getString("activeDate");
			createDate = subobject.getString("createDate");
			logoUrl = subobject.getString("logoUrl");
			serviceTel = subobject.getString("serviceTel");
		}
	}
	
	public class WebList implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8517533545835124349L;

		public State state;// 查询状态

		public List<apiTextListItem> apiTextList;// 文本列表

		public WebList() {
		}

		/**
		 * state is required. apiTextList stays null for a missing or empty array.
		 */
		public WebList(JSONObject subObject) throws JSONException {
			state = new State(subObject.getJSONObject("state"));
			if (!subObject.isNull("apiTextList")) {
				JSONArray apiTextArray = subObject.getJSONArray("apiTextList");
				if (apiTextArray != null && apiTextArray.length() != 0) {
					apiTextList = new ArrayList<PriviLiaEntity.apiTextListItem>();
					for (int i = 0; i < apiTextArray.length(); i++) {

						apiTextListItem item = new apiTextListItem(apiTextArray.getJSONObject(i));
						apiTextList.add(item);
					}
				}
			}
		}
				
	}
	
	public class apiTextListItem implements Serializable {
		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8517533545835124349L;

		public String content;// 内容
		public String name;// 名称

		public apiTextListItem() {
		}

		/**
		 * Both keys are required for each text entry.
		 */
		public apiTextListItem(JSONObject subObject) throws JSONException {

			content = subObject.getString("content");
			name = subObject.getString("name");


		}

	}
	
	/**
	 * Describes the device from seven strings passed in, not from JSON.
	 */
	public class TellInfo implements Serializable{

		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8517533545835124349L;

		public String sign;//手机编号
		public String name;//手机型号
		public String size;//分辨率
		public String appVersion;//应用版本

		public String systemVersion;//系统版本
		public String network;//网络
		public String operators;//运营商
	
		

		public TellInfo() {}
		/**
		 * The arguments map in order: aversion to appVersion, sversion to systemVersion and net to
		 * network.
		 */
		public TellInfo(String sign,String name,String size,String aversion,String sversion,String net,String operators) {

			this.sign = sign;
			this.name = name;
			this.size = size;
			this.appVersion = aversion;
			this.systemVersion = sversion;
			this.network = net;
			this.operators= operators;
		}
		
	}
	/// choose address
	public class  ChooseAddress implements Serializable{

		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8517533545835124349L;
		
		/**
		 * Pairs an Address with a checked flag. The flag is private and reached through isIschek
		 * and setIschek, while mAddress is public and also reachable through getAddress and
		 * setAddress.
		 */
		private boolean ischek;
		public Address mAddress;
		
		public ChooseAddress() { }
		public ChooseAddress( Address address , boolean ischek ) {
			this.mAddress = address;
			this.ischek = ischek;
		}

		public boolean isIschek() {
			return ischek;
		}
		public void setIschek(boolean ischek) {
			this.ischek = ischek;
		}
		
		public  void setAddress ( Address mAddress ){
			this.mAddress = mAddress;
		}
		public Address getAddress(){
			return mAddress;
		}
		
		
	}
	/// choose present
		public class  ChooseGift implements Serializable{

			/**
			 * serialVersionUID 序列号
			 */
			private static final long serialVersionUID = 8517533545835124349L;
			
			/**
			 * Same layout as ChooseAddress for a Present. Its setter is named setPresentcard but
			 * assigns mPresent.
			 */
			private boolean ischek;
			public Present mPresent;
			
			public ChooseGift() { }
			public ChooseGift( Present present , boolean ischek ) {
				this.mPresent = present;
				this.ischek = ischek;
			}

			public boolean isIschek() {
				return ischek;
			}
			public void setIschek(boolean ischek) {
				this.ischek = ischek;
			}
			
			public  void setPresentcard ( Present present ){
				this.mPresent = present;
			}
			public Present getPresent(){
				return mPresent;
			}
			
			
		}
	/// choose presentcard
	public class  ChooseGiftCard implements Serializable{

		/**
		 * serialVersionUID 序列号
		 */
		private static final long serialVersionUID = 8517533545835124349L;
		
		/**
		 * Same layout as ChooseAddress for a Presentcard.
		 */
		private boolean ischek;
		public Presentcard mPresentcard;
		
		public ChooseGiftCard() { }
		public ChooseGiftCard( Presentcard presentcard , boolean ischek ) {
			this.mPresentcard = presentcard;
			this.ischek = ischek;
		}

		public boolean isIschek() {
			return ischek;
		}
		public void setIschek(boolean ischek) {
			this.ischek = ischek;
		}
		
		public  void setPresentcard ( Presentcard presentcard ){
			this.mPresentcard = presentcard;
		}
		public Presentcard getPresentcard(){
			return mPresentcard;
		}
		
		
	}
	public class GenOrderForm  implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8517533545835124349L;
		
		public boolean isRepeatOrder;//是否是重复订单
		public String spid;
		public String sysProvide;//商家代码    
		public String batchPayId; //订单号     
		public String paaData;
		public String tn;//交易编号
		
		public GenOrderForm(){}
		/**
		 * All six keys are required. isRepeatOrder must be readable as a boolean, and the others
		 * are kept as text.
		 */
		public GenOrderForm(JSONObject subobject) throws JSONException{
			isRepeatOrder = subobject.getBoolean("isRepeatOrder");
			spid = subobject.getString("spid");
			sysProvide = subobject.getString("sysProvide");
			batchPayId = subobject.getString("batchPayId");
			paaData = subobject.getString("paaData");
			tn = subobject.getString("tn");
		}
	}

	public class Area implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public long areaId; //区域id
		public String name; //区域名称
		public List<Status> children; //子项
		
		public Area(){}
		/**
		 * "id" and "name" are required. children is read without an isNull guard, so a missing
		 * "children" key throws, while an empty array leaves children null.
		 */
		public Area(JSONObject subobject) throws JSONException{
			areaId = subobject.getLong("id");
			name = subobject.getString("name");
			JSONArray childrenarray = subobject.getJSONArray("children");
			if(childrenarray != null && childrenarray.length()!=0){
				children = new ArrayList<Status>();
				for(int i =0;i<childrenarray.length();i++){
					children.add(new Status(childrenarray.getJSONObject(i)));
				}
			}
		}
	}
	public class AreaList implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public Area area;
		public State state;
		public AreaList(){}
		/**
		 * area is optional. "state" is read last and is required.
		 */
		public AreaList(JSONObject subobject) throws JSONException{
			if(!subobject.isNull("area")){
				area = new Area(subobject.getJSONObject("area"));
			}
			state = new State(subobject.getJSONObject("state"));
		}
	}
	public class AreaAddress implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public Status province;
		public Status city;
		public Status district;
		
		public AreaAddress(){}
		/**
		 * All three parts are required and each must carry a "name".
		 */
		public AreaAddress(JSONObject subobject) throws JSONException{
			province = new Status(subobject.getJSONObject("province"));
			city = new Status(subobject.getJSONObject("city"));
			district = new Status(subobject.getJSONObject("district"));
		}
	}
	public class AreaLocation implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public State state;
		public AreaAddress areaAddress;
		
		public AreaLocation(){}
		/**
		 * Both parts are required. The address comes from the key "address".
		 */
		public AreaLocation(JSONObject subobject) throws JSONException{
			state = new State(subobject.getJSONObject("state"));
			areaAddress = new AreaAddress(subobject.getJSONObject("address"));
		}
	}
	
	
	public class AddressByID implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		public State state;
		public Address address;
			
		public AddressByID(){};
		/**
		 * Both parts are required, and address must satisfy all of Address's required keys.
		 */
		public AddressByID(JSONObject subobject) throws JSONException{
			state = new State(subobject.getJSONObject("state"));
			address = new Address(subobject.getJSONObject("address"));
		}
	}
	public class OrederCostinfo implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public float accountMoney; //订单账户消费
		public float deliveryFee; //订单配送费用
		public float needPay; //订单待支付费用
		public float presentCardMoney; //订单礼品卡消费
		public float presentMoney; //订单礼券消费
		public float salePrice; //订单商品总金额
		public float saveMoney; //定单优惠总金额
		public String closeTime; //订单关闭时间
		public String promInfo; //订单促销信息
		
		public OrederCostinfo(){};
		/**
		 * Every key except "promInfo" is required. The seven amounts go through Float.parseFloat.
		 */
		public OrederCostinfo(JSONObject subobject) throws JSONException{
			accountMoney = Float.parseFloat(subobject.getString("accountMoney"));
			deliveryFee = Float.parseFloat(subobject.getString("deliveryFee"));
			needPay = Float.parseFloat(subobject.getString("needPay"));
			presentCardMoney = Float.parseFloat(subobject.getString("presentCardMoney"));
			presentMoney = Float.parseFloat(subobject.getString("presentMoney"));
			salePrice =Float.parseFloat(subobject.getString("salePrice"));
			saveMoney = Float.parseFloat(subobject.getString("saveMoney"));
			closeTime = subobject.getString("closeTime");
			if(!subobject.isNull("promInfo")){
				promInfo = subobject.getString("promInfo");
			}
		}
	}
	public class OrderCost implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public State state;
		public OrederCostinfo oredercostinfo;
		public OrderCost(){};
		/**
		 * state is required. The cost details are read from the key "oredercostinfo", spelled
		 * exactly so.
		 */
		public OrderCost(JSONObject subobject) throws JSONException{
			state =new State(subobject.getJSONObject("state"));
			if(!subobject.isNull("oredercostinfo")){
				oredercostinfo = new OrederCostinfo(subobject.getJSONObject("oredercostinfo"));
			}
		}
	}
	
	public class  Delivery implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public List<Status> deliveryList;
		public State state;
		public Delivery(){};
		/**
		 * "deliveryList" is required, and an empty array leaves deliveryList null. Each element is
		 * unwrapped: its nested "deliveryType" object, not the element itself, becomes the Status.
		 */
		public Delivery(JSONObject subobject) throws JSONException{
			JSONArray deliveryarray = subobject.getJSONArray("deliveryList");
			if(deliveryarray != null && deliveryarray.length() != 0){
			deliveryList = new ArrayList<Status>();
			for(int i =0;i<deliveryarray.length();i++){
				deliveryList.add(new Status(deliveryarray.getJSONObject(i).getJSONObject("deliveryType")));
			 }
			}
			state = new State(subobject.getJSONObject("state"));
		}
	}
	public class ProduceOrderState implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public State state;
		public ProduceOrder order;
		public ProduceOrderState(){};
		/**
		 * Reads its order from the same "oredercostinfo" key that OrderCost uses, but keeps only
		 * orderId and closeTime.
		 */
		public ProduceOrderState(JSONObject subobject) throws JSONException{
			state = new State(subobject.getJSONObject("state"));
			if(!subobject.isNull("oredercostinfo")){
				order = new ProduceOrder(subobject.getJSONObject("oredercostinfo"));
			}
		}
	}
	public class ProduceOrder implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public String orderId; //订单id  
		public String closeTime;  //订单关闭时间
		
		public ProduceOrder(){};
		/**
		 * Both keys are required, so an "oredercostinfo" object without "orderId" throws here.
		 */
		public ProduceOrder(JSONObject subobject) throws JSONException{
			orderId = subobject.getString("orderId");
			closeTime = subobject.getString("closeTime");
		}
	}
	public class Bought implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public BoughtSale productSale; //商品，可能为null     
		public String buyTime; //购买时间，            
		public long id;     //  购买id，                
		
		public Bought(){}
		/**
		 * "buyTime" and "id" are required. productSale is optional and goes through BoughtSale.
		 */
		public Bought(JSONObject subobject) throws JSONException{
			buyTime = subobject.getString("buyTime");
			id = subobject.getLong("id");
			if(!subobject.isNull("productSale")){
				productSale = new BoughtSale(subobject.getJSONObject("productSale"));
			}
		}
	}
	public class BoughtList implements Serializable {
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public List<Bought> boughtList;//购买列表，可能为null
		public Pagination pagination;//分页，可能为null
		public State state;//查询状态
		
		public BoughtList(){}
		/**
		 * boughtList stays null for a missing or empty array. "state" is read last and is
		 * required.
		 */
		public BoughtList(JSONObject subobject) throws JSONException{
			if(!subobject.isNull("boughtList")){
				JSONArray boughtListarray = subobject.getJSONArray("boughtList");
				if(boughtListarray!=null&&boughtListarray.length()!=0){
					boughtList = new ArrayList<Bought>();
					for(int i = 0;i<boughtListarray.length();i++){
						boughtList.add(new Bought(boughtListarray.getJSONObject(i)));
					}
				}
			}
			if(!subobject.isNull("pagination")){
				pagination = new Pagination(subobject.getJSONObject("pagination"));
			}
			state = new State(subobject.getJSONObject("state"));
		}
			
	}
	public class UseDetail implements Serializable{
		/**serialVersionUID 序列号*/
		private static final long serialVersionUID = 8568933539635122149L;
		
		public float amount;//交易金额
		public float balance;//交易后余额
		public ClassId order; //订单，可能为null
		public Status type;//交易类型，可能为null
		public String useTime;//使用时间
		
		public UseDetail(){}
		/**
		 * "amount" and "balance" are required and parsed with Float.parseFloat. order, type and
		 * useTime are optional.
		 */
		public UseDetail(JSONObject subobject) throws JSONException{
			amount = Float.parseFloat(subobject.getString("amount"));
			balance =Float.parseFloat(subobject.getString("balance"));
			if(!subobject.isNull("order")){
				order = new ClassId(subobject.getJSONObject("order"));
			}
			if(!subobject.isNull("type")){
				type = new Status(subobject.getJSONObject("type"));
			}
			if(!subobject.isNull("useTime")){
				useTime = subobject.getString("useTime");
			}
		}
	}
	
}
