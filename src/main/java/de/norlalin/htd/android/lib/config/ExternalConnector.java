/*
 * Serializable container for parameters and results passed between this library and an external
 * caller, plus the integer codes it uses. The FUNKTION_ constants name functions by code, and
 * availableFunctions and startFunction hold such codes. The result field holds RESULT_OK,
 * RESULT_ERROR or its initial 0. Every instance field has a plain getter and setter with no
 * validation, so one side fills the object and the other reads it; the only logic is in
 * getFavoriten, which creates an empty map on first read. Because the class is Serializable,
 * whatever is put into the raw HashMap fields must be serializable too.
 */
package de.norlalin.htd.android.lib.config;

import java.io.Serializable;
import java.util.HashMap;

public final class ExternalConnector implements Serializable
{
	/**
	 * The 30 function codes all differ from each other, so one code identifies one function, and a
	 * new constant needs a value not yet taken. They overlap numerically with RESULT_OK and
	 * RESULT_ERROR, which belong to the separate result field.
	 */
	public static final int FUNKTION_EXT_HOMESCREEN   = 1000;
	public static final int FUNKTION_SYNCHRONISATION  = 50;
	public static final int FUNKTION_BIKE_OVERVIEW    = 110;
	public static final int FUNKTION_KAUF_MIT_AUSKUNFT_ERGEBNIS = 40;
	public static final int FUNKTION_TICKET_SPEICHERN = 11;
	public static final int FUNKTION_FROM_EXTERNAL_CONNECTION = 12;
	public static final int FUNKTION_TOPSELLER        = 10;
	public static final int FUNKTION_TICKETFAVORITEN  = 60;
	public static final int FUNKTION_TOPSELLER_SUCHEN = 70;
	public static final int FUNKTION_TOPSELLER_KAUFEN = 71;
	public static final int FUNKTION_HALTESTELLENMONITOR = 23;
	public static final int FUNKTION_LINIENNETZPLAENE = 24;
	public static final int FUNKTION_FAVORITEN        = 3;
	public static final int FUNKTION_FAVORIT_LOESCHEN = 31;
	public static final int FUNKTION_FAVORIT_KAUFEN   = 30;
	public static final int FUNKTION_KONTO_EINSTELLUNGEN = 5;
	public static final int FUNKTION_GEKAUFTETICKETS  = 2;
	public static final int FUNKTION_AUSKUNFT         = 20;
	public static final int FUNKTION_VERBINDUNGSAUSKUNFT = 21;
	public static final int FUNKTION_PREISSTUFENAUSKUNFT = 22;
	public static final int FUNKTION_REGIONSWAHL      = 4;
	public static final int FUNKTION_TICKETKAUF       = 1;
	public static final int FUNKTION_STOERUNGSMELDUNGEN = 25;
	public static final int FUNKTION_HILFE            = 7;
	public static final int FUNKTION_MITTEILUNGEN     = 6;
	public static final int FUNKTION_WEBVIEW          = 26;
	public static final int FUNKTION_ABO_MENU         = 64;
	public static final int FUNKTION_CLIP_TICKET      = 63;
	public static final int FUNKTION_DATEN_LOESCHEN   = 80;
	public static final int FUNKTION_LOGIN   = 99;

	/**
	 * Being static, this value is not written out with serialized instances.
	 */
	public static final long EXTERNAL_CONNECTOR_VERSION = 1;

	/**
	 * result starts at 0, which is neither of these, so an unset result is distinguishable from
	 * success or failure.
	 */
	public static final int RESULT_OK 						= 1;
	public static final int RESULT_ERROR 					= 2;

	public static final String EXTERNAL_CONNECTOR_NAME = "EXTERNAL_CONNECTOR";

	public static final int REGION_ESSEN_ID  = 44;
	public static final int REGION_KVB_ID = 104;

	public static final String CLIP_TICKET_PURCHASE_ACTION = "clip_ticket_action";
	public static final String CLIP_TICKET_PURCHASE_CATEGORY = "clip_ticket_category";

	/**
	 * These five strings start as null, while the request, response, msisdn, pin and web view
	 * strings below start as empty strings, so readers have to handle both.
	 */
	private String                  pv = null;
	private String                start = null;
	private String                  end = null;
	private String                 area = null;
	private String              comfort = null;
	private int                 initialKvp = 0;
	private boolean             doUpdate = true;
	private boolean             backButtonDefault = false;
	/**
	 * Starts as an empty array, not null, so iterating it before it is set does nothing. The
	 * initial startFunction value of 0 matches none of the FUNKTION_ codes.
	 */
	private int[]               availableFunctions = new int[0];
	private int                 startFunction = 0;
	private int                 favorit = 0;
	/**
	 * Raw HashMap that getFavoriten creates lazily; setFavoriten can put null back.
	 */
	private HashMap             favoriten = null;
	private int                 result = 0;
	private double[]			geoCoordinate = null;
	private int 				topseller = 0;
	private String 				auskunftRequest = "";
	private String 				auskunftRequestId = "";
	private String 				ticketkaufResponse = "";
	private boolean 			confirmTicket = false;
	private String 				msisdn = "";
	private String 				pin = "";

	private String 				webViewTitle = "";
	private String 				webViewUrl = "";

	private String fontColor = null;
	/**
	 * Unlike favoriten, this map is not created lazily, so getTopsellers returns null until
	 * setTopsellers is called.
	 */
	private HashMap topsellers = null;
	

	public int getInitialKvp() {
		return initialKvp;
	}

	public void setInitialKvp(int initialKvp) {
		this.initialKvp = initialKvp;
	}

	public boolean isDoUpdate() {
		return doUpdate;
	}

	public void setDoUpdate(boolean doUpdate) {
		this.doUpdate = doUpdate;
	}

	public boolean isBackButtonDefault() {
		return backButtonDefault;
	}

	public void setBackButtonDefault(boolean backButtonDefault) {
		this.backButtonDefault = backButtonDefault;
	}

	public int[] getAvailableFunctions() {
		return availableFunctions;
	}

	/**
	 * Stores the caller's array itself, so later changes to that array show through this object.
	 */
	public void setAvailableFunctions(int[] availableFunctions) {
		this.availableFunctions = availableFunctions;
	}

	public int getStartFunction() {
		return startFunction;
	}

	public void setStartFunction(int startFunction) {
		this.startFunction = startFunction;
	}

	public int getFavorit() {
		return favorit;
	}

	public void setFavorit(int favorit) {
		this.favorit = favorit;
	}
	
	/**
	 * Never returns null: the first read after construction, or after setFavoriten(null), installs
	 * an empty map. Later reads return that same map, and callers can fill it in place.
	 */
	public HashMap getFavoriten() {
		if (this.favoriten == null) {
			this.favoriten = new HashMap<String, String>();
		}
		return this.favoriten;
	}
	
	public void setFavoriten(HashMap favoriten) {
		this.favoriten = favoriten;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	/**
	 * There is no length check; the array is kept as given, just like availableFunctions.
	 */
	public void setGeoCoordinate(double[] geoCoordinate)
	{
		this.geoCoordinate = geoCoordinate;
	}

	public double[] getGeoCoordinate()
	{
		return geoCoordinate;
	}
	
	public void setTopseller(int topseller)
	{
		this.topseller = topseller;
	}

	public int getTopseller()
	{
		return topseller;
	}
	
	public HashMap getTopsellers() {
		return this.topsellers;
	}
	
	public void setTopsellers(HashMap topsellers) {
		this.topsellers = topsellers;
	}
	
	public void setAuskunftRequest(String aRequest) {
		this.auskunftRequest = aRequest;
	}
	
	public String getAuskunftRequest() {
		return this.auskunftRequest;
	}
	
	public void setAuskunftRequestID(String aReqId) {
		this.auskunftRequestId = aReqId;
	}
	
	public String getAuskunftRequestID() {
		return this.auskunftRequestId;
	}

	
	public String getTicketkaufResponse() {
		return this.ticketkaufResponse;
	}
	
	public void setTicketkaufResponse(String aTicketkaufResponse) {
		this.ticketkaufResponse = aTicketkaufResponse;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getMsisdn() {
		return msisdn;
	}
	
	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getPin() {
		return pin;
	}


	public void setConfirmTicket(boolean enabled) {
		this.confirmTicket = enabled;
	}
	
	public boolean isConfirmTicket() {
		return this.confirmTicket;
	}

	public String getWebViewUrl() {
		return webViewUrl;
	}

	public void setWebViewUrl(String webViewUrl) {
		this.webViewUrl = webViewUrl;
	}

	public String getWebViewTitle() {
		return webViewTitle;
	}

	public void setWebViewTitle(String webViewTitle) {
		this.webViewTitle = webViewTitle;
	}

	public void setFontColor( String color ) {
		this.fontColor = color;
	}
	
	/**
	 * Returns the value set by setFontColor, which is null until then.
	 */
	public String getColor() {
		return fontColor;
	}
	
	public String getPv() {
		return pv;
	}

	public void setPv(String pv) {
		this.pv = pv;
	}
	
	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}
	
	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}
	
	public String getComfort() {
		return comfort;
	};
	
	public void setComfort(String comfort) {
		this.comfort = comfort;
	};

}
