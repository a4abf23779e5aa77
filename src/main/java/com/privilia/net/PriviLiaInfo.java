/*
 * Wraps the store server's HTTP API. Each public method names an endpoint under API_URL and its
 * parameters, and get or post pass them through call to request, which adds the access token,
 * sends the form or query and returns the body. call parses that body, turns state.code 5502 into
 * a login error, and lets a Reply build the entity from the root. getLogin and register read state
 * themselves, and getLogin also stores the token that request then adds to every call. Every
 * method blocks the calling thread until the reply has arrived.
 */
package com.privilia.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.privilia.R;
import com.privilia.global.FeatureFunction;
import com.privilia.global.PriviLiaCommon;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import sinaweibo.WeiboException;

/**
 * 书城服务器接口: 每个方法请求 URL_HOST/api/... 并把返回的 JSON 交给 PriviLiaEntity 解析。
 * 服务器以 state.code 5502 表示需要登录，此时抛出 WeiboException(5502)；
 * 网络错误抛出 R.string.timeout，无法解析的回复抛出 R.string.load_error。
 */
public class PriviLiaInfo {

	/**
	 * This is both the server's state code for a call that needs login and the code of the
	 * WeiboException that call throws for it.
	 */
	public static final int ERROR_LOGIN = 5502;
	/**
	 * Every endpoint path is appended to this prefix; for example, "cart" becomes
	 * URL_HOST/api/cart.
	 */
	private static final String API_URL = PriviLiaCommon.URL_HOST + "/api/";

	/**
	 * null when not logged in; request sends it only while isExpired is false.
	 */
	private String mAccessToken;

	/** 由 PriviLiaCommon 中保存的登录信息设置当前 token，空串表示未登录。 */
	public void setAccessToken() {
		// Reads the shared static copy, so it has to run again after PriviLiaCommon changes;
		// getLogin calls it itself.
		String token = PriviLiaCommon.mPriviLiaAccessToken;
		mAccessToken = (token == null || token.equals("")) ? null : token;
	}

	public String getToken() {
		return mAccessToken;
	}

	/** 到期时间为毫秒时间戳；退出登录后它为 0，即已过期。 */
	public boolean isExpired() {
		// Example: a login with expiresIn 7200 stays valid for 7,200,000 ms, while a stored 0
		// always lies in the past.
		return PriviLiaCommon.mPriviLiaExpired <= System.currentTimeMillis();
	}

	/** 本机信息，不访问网络。 */
	public PriviLiaEntity.TellInfo getTellInfo(Context context, Display display) {
		// TellInfo is an inner class, so it is created through the shared PriviLiaEntity instance.
		PriviLiaEntity.TellInfo info = entity().new TellInfo();
		// ANDROID_ID gives the sign field a per-device value.
		info.sign = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		info.name = Build.MODEL;
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// The resolution is sent as "width*height", for example "1080*1920".
		info.size = metrics.widthPixels + "*" + metrics.heightPixels;
		info.appVersion = FeatureFunction.getAppVersionName(context);
		info.systemVersion = Build.VERSION.RELEASE;
		NetworkInfo network = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network or no telephony service an empty string is sent, so no field is
		// null.
		info.network = network == null ? "" : network.getTypeName();
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		info.operators = telephony == null ? "" : telephony.getNetworkOperatorName();
		return info;
	}

	/** 交给系统下载新版本。 */
	public void upgradeApp(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed to start an activity from a non-activity context such as the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(intent);
	}

	public PriviLiaEntity.Version clientUpgrade(String sign, String name, String size,
			String appVersion, String systemVersion, String network, String operators)
			throws WeiboException {
		// Each lambda builds the entity from the parsed root, and the trailing arguments alternate
		// keys and values.
		return get(root -> entity().new Version(root), "client/upgrade", "sign", sign, "name", name,
				"size", size, "appVersion", appVersion, "systemVersion", systemVersion,
				"network", network, "operators", operators);
	}

	public PriviLiaEntity.Banner getBanner(long id) throws WeiboException {
		return get(root -> entity().new Banner(root), "fragment/" + id);
	}

	/**
	 * Promotions come from the same fragment endpoint as banners.
	 */
	public PriviLiaEntity.Banner getPromotion(long id) throws WeiboException {
		return getBanner(id);
	}

	public PriviLiaEntity.HomeProduct getHomeProducts() throws WeiboException {
		return get(root -> entity().new HomeProduct(root), "home/products");
	}

	public PriviLiaEntity.SearchHostResult getHotSearch() throws WeiboException {
		return get(root -> entity().new SearchHostResult(root), "search/hot");
	}

	/**
	 * Lists the top-level categories; the overload that takes an id walks down the tree.
	 */
	public PriviLiaEntity.CategoryList getCategory() throws WeiboException {
		return get(root -> entity().new CategoryList(root), "category");
	}

	public PriviLiaEntity.ShoppingCartState getShoppingCart() throws WeiboException {
		return get(root -> entity().new ShoppingCartState(root), "cart");
	}

	/** 原样返回回复正文。 */
	public String request(boolean withToken, String url, PriviLiaParameters params,
			String httpMethod, Object listener) throws WeiboException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// An expired token is left out, not refreshed, so the request goes out without
		// access_token.
		if (withToken && mAccessToken != null && !isExpired()) {
			pairs.add(new BasicNameValuePair("access_token", mAccessToken));
		}
		if (params != null) {
			for (Map.Entry<String, String> entry : params.getParams().entrySet()) {
				pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}
		HttpUriRequest request;
		if ("POST".equals(httpMethod)) {
			HttpPost post = new HttpPost(url);
			// POST sends the pairs as a UTF-8 url-encoded form body; any other method puts them in
			// the query string.
			post.setEntity(new UrlEncodedFormEntity(pairs, java.nio.charset.StandardCharsets.UTF_8));
			request = post;
		} else {
			// Example: base url .../cart with pairs access_token=t and id=5 becomes
			// .../cart?access_token=t&id=5; with no pairs the url is used as is.
			request = new HttpGet(pairs.isEmpty() ? url : url + "?" + URLEncodedUtils.format(pairs, "UTF-8"));
		}
		try {
			HttpResponse response = Utility.getClient().execute(request);
			// The body is read before the status check, which consumes the entity even on an error
			// status.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			// Any status other than 200 is reported like a reply that cannot be parsed.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new WeiboException(R.string.load_error);
			}
			return body;
		} catch (IOException | IllegalStateException e) {
			// SearchTab 关闭共享的客户端以丢弃旧请求，这时它上面的请求得到 IllegalStateException
			throw new WeiboException(R.string.timeout);
		}
	}

	/** 把回复的 JSON 解析成实体。 */
	private interface Reply<T> {
		T parse(JSONObject root) throws JSONException;
	}

	/**
	 * The entity types are inner classes, so every instance is created through this shared outer
	 * object.
	 */
	private static PriviLiaEntity entity() {
		return PriviLiaCommon.getPriviLiaEntity();
	}

	/**
	 * GET 一个接口，参数为键值交替。需要登录时抛出 5502，回复无法解析时抛出 R.string.load_error。
	 */
	private <T> T get(Reply<T> reply, String path, String... keyValues) throws WeiboException {
		return call("GET", reply, path, keyValues);
	}

	/** POST 一个接口，参数放在表单里。 */
	private <T> T post(Reply<T> reply, String path, String... keyValues) throws WeiboException {
		return call("POST", reply, path, keyValues);
	}

	/**
	 * keyValues must have an even length; with an odd count the last key reads past the array and
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private <T> T call(String httpMethod, Reply<T> reply, String path, String... keyValues) throws WeiboException {
		PriviLiaParameters params = new PriviLiaParameters();
		// Pairs are read two at a time; ("page", "1", "pageSize", "20") gives page=1 and
		// pageSize=20.
		for (int i = 0; i < keyValues.length; i += 2) {
			params.add(keyValues[i], keyValues[i + 1]);
		}
		try {
			// withToken is always true here, so every API call carries the token while it is
			// valid.
			JSONObject root = new JSONObject(request(true, API_URL + path, params, httpMethod, null));
			JSONObject state = root.optJSONObject("state");
			// Checked before the Reply runs, so a login error never reaches the entity parser; a
			// missing state or any other code goes straight to the Reply.
			if (state != null && state.optInt("code") == ERROR_LOGIN) {
				throw new WeiboException(ERROR_LOGIN);
			}
			return reply.parse(root);
		} catch (JSONException e) {
			// Covers both a body that is not JSON and a Reply that needs a field the body lacks.
			throw new WeiboException(R.string.load_error);
		}
	}

	public PriviLiaEntity.Users getCustomer() throws WeiboException {
		return get(root -> entity().new Users(root), "customer");
	}

	/**
	 * 登录。成功时把 token、刷新 token 和到期时间(毫秒)存入 winxuanaccount 与 PriviLiaCommon，
	 * 并设为当前 token；用户名或密码错误时抛出带服务器提示的 WeiboException。
	 */
	public PriviLiaEntity.AccessToken getLogin(Context context, String userName, String password) throws WeiboException {
		// The identity Reply returns the raw root, because login reads state itself.
		JSONObject root = post(root1 -> root1, "login", "userName", userName, "password", password);
		JSONObject state = root.optJSONObject("state");
		if (state == null || state.optInt("code") != 0) {
			// The server's detail text goes into the exception along with the fallback string id.
			throw new WeiboException(state == null ? null : state.optString("detail"), R.string.login_error);
		}
		PriviLiaEntity.AccessToken token = entity().new AccessToken();
		token.accessToken = root.optString("accessToken");
		token.refreshToken = root.optString("refreshToken");
		token.timeStamp = System.currentTimeMillis();
		// expiresIn is in seconds and becomes a deadline in milliseconds: a login at time t with
		// expiresIn 3600 gives t + 3600000.
		token.expiredTime = token.timeStamp + root.optLong("expiresIn") * 1000;
		// commit writes synchronously, so the saved login is on disk before the method returns.
		context.getSharedPreferences(PriviLiaCommon.PRIVILIA_ACCOUNT_SHARED, Context.MODE_PRIVATE).edit()
				.putString(PriviLiaCommon.PRIVILIA_ACCESS_TOKEN, token.accessToken)
				.putString(PriviLiaCommon.PRIVILIA_REFRESH_TOKEN, token.refreshToken)
				.putLong(PriviLiaCommon.PRIVILIA_EXPIRES_IN, token.expiredTime).commit();
		// Updating the static copies lets setAccessToken and isExpired see the new login at once.
		PriviLiaCommon.mPriviLiaAccessToken = token.accessToken;
		PriviLiaCommon.mPriviLiaRefreshToken = token.refreshToken;
		PriviLiaCommon.mPriviLiaExpired = token.expiredTime;
		setAccessToken();
		return token;
	}

	/** 注册。失败时 id 为 0，errorDetail 为服务器的提示。 */
	public PriviLiaEntity.SignUpInfo register(String userName, String password, String confirmPassword) throws WeiboException {
		// Unlike getLogin, a failing state is not thrown; the caller reads errorCode and
		// errorDetail from the result.
		JSONObject root = post(root1 -> root1, "register", "userName", userName, "password", password,
				"confirmPassword", confirmPassword);
		JSONObject state = root.optJSONObject("state");
		PriviLiaEntity.SignUpInfo info = entity().new SignUpInfo();
		if (state != null) {
			info.errorCode = state.optInt("code");
			info.errorDetail = state.optString("detail");
			info.errorMsg = state.optString("msg");
		}
		// optLong gives 0 when id is absent, and that 0 is how a failure shows.
		info.id = root.optLong("id");
		return info;
	}

	public PriviLiaEntity.AccountMoney getAccount() throws WeiboException {
		return get(root -> entity().new AccountMoney(root), "account");
	}

	/** 一个分类及其子分类，叶子分类没有 children。 */
	public PriviLiaEntity.Categories getCategory(long categoryId) throws WeiboException {
		return get(root -> entity().new Categories(root), "category/children", "id", String.valueOf(categoryId));
	}

	/** 分类及其子分类下的商品，按 PriviLiaCommon.SORT_ 排序、分页。 */
	public PriviLiaEntity.CategoryProductList getProductByCategory(long categoryId, int sort, int page, int pageSize) throws WeiboException {
		return get(root -> entity().new CategoryProductList(root), "category/products", "categoryId", String.valueOf(categoryId),
				"sort", String.valueOf(sort), "page", String.valueOf(page), "pageSize", String.valueOf(pageSize));
	}

	/** 按书名、作者或 ISBN 搜索，可限定分类 (0 为全部)。 */
	public PriviLiaEntity.SearchResult getSearchProduct(String keyword, long categoryId, int sort, int page, int pageSize) throws WeiboException {
		return get(root -> entity().new SearchResult(root), "search/product", "keyword", keyword, "categoryId", String.valueOf(categoryId),
				"sort", String.valueOf(sort), "page", String.valueOf(page), "pageSize", String.valueOf(pageSize));
	}

	/** 首页横幅给出的搜索参数 (keyword、categoryId、sort ...)。 */
	public PriviLiaEntity.SearchResult getSearchProduct(PriviLiaParameters params, int page, int pageSize) throws WeiboException {
		// Flattens the map into alternating keys and values so it can go through get like the
		// other calls; page and pageSize are appended last.
		List<String> keyValues = new ArrayList<String>();
		for (Map.Entry<String, String> entry : params.getParams().entrySet()) {
			Collections.addAll(keyValues, entry.getKey(), entry.getValue());
		}
		Collections.addAll(keyValues, "page", String.valueOf(page), "pageSize", String.valueOf(pageSize));
		return get(root -> entity().new SearchResult(root), "search/product", keyValues.toArray(new String[0]));
	}

	/** 搜索结果所在的分类及各自的数量。 */
	public PriviLiaEntity.SearchCategory getSearchCategory(String keyword) throws WeiboException {
		return get(root -> entity().new SearchCategory(root), "search/category", "keyword", keyword);
	}

	/** 以输入开头的书名或作者。 */
	public PriviLiaEntity.SuggestionResult getSuggestion(String keyword) throws WeiboException {
		return get(root -> entity().new SuggestionResult(root), "search/suggestion", "keyword", keyword);
	}

	public PriviLiaEntity.SubjectSaleList getSubjectProductByID(long subjectId) throws WeiboException {
		return get(root -> entity().new SubjectSaleList(root), "subject", "subjectId", String.valueOf(subjectId));
	}

	/**
	 * Each section of a product page is a separate request keyed by productId: detail, images,
	 * description, extend data, related products and comments.
	 */
	public PriviLiaEntity.ProductById getProductById(long productId) throws WeiboException {
		return get(root -> entity().new ProductById(root), "product", "productId", String.valueOf(productId));
	}

	public PriviLiaEntity.ImageList getProductImage(long productId) throws WeiboException {
		return get(root -> entity().new ImageList(root), "product/images", "productId", String.valueOf(productId));
	}

	public PriviLiaEntity.DescriptionList getProductDecription(long productId) throws WeiboException {
		return get(root -> entity().new DescriptionList(root), "product/description", "productId", String.valueOf(productId));
	}

	public PriviLiaEntity.ExtendList getProductExtend(long productId) throws WeiboException {
		return get(root -> entity().new ExtendList(root), "product/extend", "productId", String.valueOf(productId));
	}

	public PriviLiaEntity.ReferenceProduct getReferenceProduct(long productId) throws WeiboException {
		return get(root -> entity().new ReferenceProduct(root), "product/reference", "productId", String.valueOf(productId));
	}

	public PriviLiaEntity.Comments getProductComment(long productId, int page, int pageSize) throws WeiboException {
		return get(root -> entity().new Comments(root), "product/comments", "productId", String.valueOf(productId),
				"page", String.valueOf(page), "pageSize", String.valueOf(pageSize));
	}

	/** 评论买过的商品，rank 为 1 到 5 星；每件商品只能评论一次。 */
	public PriviLiaEntity.State sendComment(long productId, String title, String content, int rank) throws WeiboException {
		// root.getJSONObject throws JSONException when state is missing, and call reports that as
		// R.string.load_error; every State-returning call here behaves the same way.
		return post(root -> entity().new State(root.getJSONObject("state")), "comment/send", "productId", String.valueOf(productId),
				"title", title, "content", content, "rank", String.valueOf(rank));
	}

	/** 当前用户买过的商品，hasComment 表示是否已评论。 */
	public PriviLiaEntity.UserComment getUserComment(int page, int pageSize) throws WeiboException {
		return get(root -> entity().new UserComment(root), "comment/user", "page", String.valueOf(page), "pageSize", String.valueOf(pageSize));
	}

	/** 当前用户发表的评论，最新的在前。 */
	public PriviLiaEntity.UserComment getMyComment(int page, int pageSize) throws WeiboException {
		return get(root -> entity().new UserComment(root), "comment/my", "page", String.valueOf(page), "pageSize", String.valueOf(pageSize));
	}

	public PriviLiaEntity.State addFavorite(long productId) throws WeiboException {
		return post(root -> entity().new State(root.getJSONObject("state")), "favorite/add", "productId", String.valueOf(productId));
	}

	public PriviLiaEntity.State deleteFavorite(long productSaleId) throws WeiboException {
		// The id goes out under the productId key, the same key addFavorite uses.
		return post(root -> entity().new State(root.getJSONObject("state")), "favorite/delete", "productId", String.valueOf(productSaleId));
	}

	/** 收藏夹，最近收藏的在前；服务器不按 type、status、tagName 筛选，不发送它们。 */
	public PriviLiaEntity.FavoriteList getFavorite(int type, int status, String tagName, int page, int pageSize) throws WeiboException {
		return get(root -> entity().new FavoriteList(root), "favorite/list", "page", String.valueOf(page), "pageSize", String.valueOf(pageSize));
	}

	public PriviLiaEntity.ShopResult getShopInfo(long shopId) throws WeiboException {
		return get(root -> entity().new ShopResult(root), "shop", "shopId", String.valueOf(shopId));
	}

	public PriviLiaEntity.ShopProductList getShopSearch(long shopId, long categoryId, int sort, int page, int pageSize) throws WeiboException {
		return get(root -> entity().new ShopProductList(root), "shop/products", "shopId", String.valueOf(shopId),
				"categoryId", String.valueOf(categoryId), "sort", String.valueOf(sort), "page", String.valueOf(page),
				"pageSize", String.valueOf(pageSize));
	}

	/** quantity 为操作码：0（详情页）与 1 加一件，-1 减一件，-999 删除该商品。 */
	public PriviLiaEntity.ShoppingCartState addShoppingCart(long productId, int quantity) throws WeiboException {
		return post(root -> entity().new ShoppingCartState(root), "cart/add", "productId", String.valueOf(productId),
				"quantity", String.valueOf(quantity));
	}

	/** 当前用户的收货地址。 */
	public PriviLiaEntity.AddressList getAddressList() throws WeiboException {
		return get(root -> entity().new AddressList(root), "address/list");
	}

	/** 新增收货地址，usual 为 1 时设为默认地址。 */
	public PriviLiaEntity.State addAddress(String address, long districtId, long cityId, long provinceId, String name, String email, String mobile, String phone, String zip, int usual) throws WeiboException {
		// The name is sent as the consignee field and the zip as zipCode.
		return post(root -> entity().new State(root.getJSONObject("state")), "address/add", "address", address,
				"districtId", String.valueOf(districtId), "cityId", String.valueOf(cityId), "provinceId", String.valueOf(provinceId),
				"consignee", name, "email", email, "mobile", mobile, "phone", phone, "zipCode", zip, "usual", String.valueOf(usual));
	}

	/** 修改收货地址，usual 为 1 时设为默认地址。 */
	public PriviLiaEntity.State modifyAddress(long addressId, String address, long districtId, long cityId, long provinceId, String name, String email, String mobile, String phone, String zip, int usual) throws WeiboException {
		return post(root -> entity().new State(root.getJSONObject("state")), "address/modify", "addressId", String.valueOf(addressId),
				"address", address, "districtId", String.valueOf(districtId), "cityId", String.valueOf(cityId), "provinceId", String.valueOf(provinceId),
				"consignee", name, "email", email, "mobile", mobile, "phone", phone, "zipCode", zip, "usual", String.valueOf(usual));
	}

	public PriviLiaEntity.State deleteAddress(long addressId) throws WeiboException {
		return post(root -> entity().new State(root.getJSONObject("state")), "address/delete", "addressId", String.valueOf(addressId));
	}

	/** 省份列表。 */
	public PriviLiaEntity.AreaList getArea() throws WeiboException {
		// Without an id the area endpoint lists provinces; with one it lists the children, so
		// province, city and district take three calls.
		return get(root -> entity().new AreaList(root), "area");
	}

	/** 省的城市或城市的区县。 */
	public PriviLiaEntity.AreaList getArea(long areaId) throws WeiboException {
		return get(root -> entity().new AreaList(root), "area", "id", String.valueOf(areaId));
	}

	/** 离该位置最近的区县及其城市、省份。 */
	public PriviLiaEntity.AreaLocation getAreaByLocation(double lat, double lng) throws WeiboException {
		// The doubles go out as decimal strings, for example "39.9" and "116.4".
		return get(root -> entity().new AreaLocation(root), "area/location", "lat", String.valueOf(lat), "lng", String.valueOf(lng));
	}

	/** 送到该区县的配送方式及运费。 */
	public PriviLiaEntity.Delivery getDelivery(long areaId) throws WeiboException {
		return get(root -> entity().new Delivery(root), "delivery", "areaId", String.valueOf(areaId));
	}

	/** 该区县、该配送方式可用的支付方式，银联在线支付为 22。 */
	public PriviLiaEntity.OrderPayment getOrderPayment(long areaId, long deliveryTypeId) throws WeiboException {
		return get(root -> entity().new OrderPayment(root), "order/payment", "areaId", String.valueOf(areaId),
				"deliveryTypeId", String.valueOf(deliveryTypeId));
	}

	/**
	 * 订单报告：服务器按购物车中该店铺的商品、运费、礼券、礼品卡 (id 以逗号分隔) 与余额计算各项金额，
	 * 并保存为当前用户最近的报告，produceOrder 按它下单。productList 为 "id*数量,id*数量"。
	 */
	public PriviLiaEntity.OrderCost produceOrderReport(boolean useBalance, boolean needInvoice, int invoiceType, String company, long addressId, String presentCardId, String presentId, long deliveryOption, long deliveryTypeId, long paymentTypeId, String productList) throws WeiboException {
		// String.valueOf turns the booleans into "true" or "false", and presentCardId and
		// presentId are sent exactly as given.
		return post(root -> entity().new OrderCost(root), "order/report", "useBalance", String.valueOf(useBalance),
				"needInvoice", String.valueOf(needInvoice), "invoiceType", String.valueOf(invoiceType), "company", company,
				"addressId", String.valueOf(addressId), "presentCardId", presentCardId, "presentId", presentId,
				"deliveryOption", String.valueOf(deliveryOption), "deliveryTypeId", String.valueOf(deliveryTypeId),
				"paymentTypeId", String.valueOf(paymentTypeId), "productList", productList);
	}

	/** 按最近的订单报告下单，并把这些商品移出购物车；回复的 oredercostinfo 是订单号与关闭时间。 */
	public PriviLiaEntity.ProduceOrderState produceOrder() throws WeiboException {
		// Only the token is sent, so the token alone decides which user's saved report is used.
		return post(root -> entity().new ProduceOrderState(root), "order/produce");
	}

	/** 订单的银联交易流水号 tn。 */
	public PriviLiaEntity.OrderGenorder getOrderGenorder(String orderId) throws WeiboException {
		return post(root -> entity().new OrderGenorder(root), "order/genorder", "orderId", orderId);
	}

	/** 我的订单，最近的在前，分页。 */
	public PriviLiaEntity.OrderList getOrderList(int page, int pageSize) throws WeiboException {
		return get(root -> entity().new OrderList(root), "order/list", "page", String.valueOf(page), "pageSize", String.valueOf(pageSize));
	}

	/** 订单的商品、收货地址、配送、支付与各项费用。 */
	public PriviLiaEntity.OrderDetail getOrderDetail(String orderId) throws WeiboException {
		return get(root -> entity().new OrderDetail(root), "order/detail", "orderId", orderId);
	}

	/** 取消等待付款或等待发货的订单，退回它用掉的礼券、礼品卡与余额。 */
	public PriviLiaEntity.CancelState cancelOrder(String orderId) throws WeiboException {
		return post(root -> entity().new CancelState(root), "order/cancel", "orderId", orderId);
	}

	/** 订单的物流记录 (最近的在前)、承运公司与运单号。 */
	public PriviLiaEntity.OrderState getOrderLogistics(String orderId) throws WeiboException {
		return get(root -> entity().new OrderState(root), "order/logistics", "orderId", orderId);
	}

	/** 当前用户激活的礼券，state 为空时全部，否则只取该状态 (有效、已使用)。 */
	public PriviLiaEntity.PresentList getPresent(String state, int page, int pageSize) throws WeiboException {
		return get(root -> entity().new PresentList(root), "present", "state", state, "page", String.valueOf(page),
				"pageSize", String.valueOf(pageSize));
	}

	/** 可用于这些商品 ("id*数量,id*数量") 的已激活礼券。 */
	public PriviLiaEntity.PresentList getOrderPresent(String products, int page, int pageSize) throws WeiboException {
		return get(root -> entity().new PresentList(root), "present/order", "productList", products,
				"page", String.valueOf(page), "pageSize", String.valueOf(pageSize));
	}

	/** 以礼券号码激活礼券。 */
	public PriviLiaEntity.State activePresent(String presentId) throws WeiboException {
		// The coupon number goes out in the code field.
		return post(root -> entity().new State(root.getJSONObject("state")), "present/active", "code", presentId);
	}

	/** 当前用户绑定的礼品卡及余额。 */
	public PriviLiaEntity.PresentcardList getPresentCard(int page, int pageSize) throws WeiboException {
		return get(root -> entity().new PresentcardList(root), "presentcard", "page", String.valueOf(page),
				"pageSize", String.valueOf(pageSize));
	}

	/** 以卡号和密码绑定礼品卡。 */
	public PriviLiaEntity.State bindPresentCard(String number, String password) throws WeiboException {
		return post(root -> entity().new State(root.getJSONObject("state")), "presentcard/bind", "number", number,
				"password", password);
	}

	/** 投诉建议；订单号可为空，否则须是当前用户的订单。 */
	public PriviLiaEntity.State addComplaint(String email, String orderId, String tel, String title, String content) throws WeiboException {
		return post(root -> entity().new State(root.getJSONObject("state")), "complaint/add", "email", email, "orderId", orderId,
				"tel", tel, "title", title, "content", content);
	}

	/** 当前用户的投诉及客服的回复，最新的在前。 */
	public PriviLiaEntity.ComplaintList getComplaint(int page, int pageSize) throws WeiboException {
		return get(root -> entity().new ComplaintList(root), "complaint", "page", String.valueOf(page), "pageSize", String.valueOf(pageSize));
	}

	/** 网页片段：apiTextList 第一项的 content 是页面地址，name 是标题。 */
	public PriviLiaEntity.WebList getWebInfo(long id) throws WeiboException {
		return get(root -> entity().new WebList(root), "web", "id", String.valueOf(id));
	}
}
