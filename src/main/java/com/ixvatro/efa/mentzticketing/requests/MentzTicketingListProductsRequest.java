/*
 * Fetches the ticket product catalogue with a GET to the listproducts endpoint and turns the JSON
 * array it returns into parent products, each with its category, configurable and custom options,
 * descriptors and child products. onResponseReceived drives the parse: for each product it reads
 * the configurable options first, because both the descriptors and the child products are matched
 * against them. It then builds the parent and links each child back to it. Parsed parents pile up
 * in the products list, which getProducts returns once the listener's onRequestFinished runs.
 * Failures reach the listener through onRequestFailed, and createMentzTicketingError turns
 * httpStatusCode into an error type.
 */
package com.ixvatro.efa.mentzticketing.requests;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.mentzticketing.MentzTicketingError;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingConfigurableOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCreditProductInfo;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingDescriptor;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingProductCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MentzTicketingListProductsRequest extends AbstractMentzTicketingRequest {

    /**
     * Filled only by onResponseReceived and handed out as is by getProducts; products added before
     * a parse exception stay in it.
     */
    private final List<MentzTicketingParentProduct> products = new ArrayList<>();

    public MentzTicketingListProductsRequest(MentzTicketingRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public MentzTicketingError createMentzTicketingError() {
        // Starts as UNKNOWN, so any code not matched below, such as 500, stays UNKNOWN. 401 is
        // tested before the 4xx range, so it maps to AUTHORIZATION while 404 maps to
        // SERVER_NOTAVAILABLE. -4 is the code this class sets itself when the response can't be
        // parsed.
        MentzTicketingError error = new MentzTicketingError(MentzTicketingError.ErrorType.UNKNOWN);
        if (httpStatusCode == 401) {
            error = new MentzTicketingError(MentzTicketingError.ErrorType.AUTHORIZATION);
        }
        else if (httpStatusCode == -4) {
            error = new MentzTicketingError(MentzTicketingError.ErrorType.PARSER);
        }
        else if (httpStatusCode == -2) {
            error = new MentzTicketingError(MentzTicketingError.ErrorType.NO_NETWORK);
        }
        else if (httpStatusCode == -99) {
            error = new MentzTicketingError(MentzTicketingError.ErrorType.UNKNOWN);
        }
        else if (httpStatusCode == -3 || (httpStatusCode >= 400 && httpStatusCode < 500)) {
            error = new MentzTicketingError(MentzTicketingError.ErrorType.SERVER_NOTAVAILABLE);
        }
        // Tags the error with the list-products process whatever its type.
        error.setProcess(MentzTicketingError.Process.LISTPRODUCTS);
        return error;
    }

    @Override
    protected String getLogTag() {
        return "MentzTicketingListProductsRequest";
    }

    public List<MentzTicketingParentProduct> getProducts() {
        return products;
    }

    @Override
    protected String getURL() {
        // Built fresh on each call from the app config base URL and API version.
        String URL = AppConfig.getInstance().MentzTicketing_BaseUrl + "/rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version +
                "/mentz/listproducts";
        return URL;
    }

    @Override
    public void request() {
        super.requestGet(null);
    }

    @Override
    public void onAborted(HttpRequest request) {
        // Keeps the return code of the aborted request so createMentzTicketingError can map it,
        // e.g. -2 to NO_NETWORK.
        httpStatusCode = request.getReturnCode();
        MDVLogger.d(getLogTag(), "Aborted...HttpStatusCode: " + httpStatusCode);
        if (listener != null) {
            listener.onRequestFailed(this);
        }
    }

    @Override
    public void onContentUpdate(HttpRequest request) {

    }

    /**
     * Returns the first category whose name is not "Default Category" (in any case), with its desc
     * when present. Later entries are ignored. Null comes back for an empty array or for one
     * holding only the default category. Each entry needs a name, or get returns null and the call
     * throws, which onResponseReceived reports as a parse failure.
     */
    public MentzTicketingProductCategory parseProductCategory(JsonArray jsonCategories) {
        for (JsonElement e : jsonCategories) {
            JsonObject jsonCategory = e.getAsJsonObject();
            if (jsonCategory.get("name").getAsString().equalsIgnoreCase("Default Category")) {
                continue;
            }
            String description = null;
            if (jsonCategory.has("desc")) {
                description = jsonCategory.get("desc").getAsString();
            }
            MentzTicketingProductCategory category = new MentzTicketingProductCategory(jsonCategory.get("name").getAsString(), description);
            return category;
        }
        return null;
    }

    /**
     * Turns every key/value pair of every object into one option with no label, in array order:
     * [{"zone":"3"}] gives one option with key zone, value "3" and label null. These options are
     * the template whose keys parseChildProducts and parseDescriptor match against. A value that
     * is an object or array makes getAsString throw.
     */
    private List<MentzTicketingConfigurableOption> parseParentProductConfigurableOptions(JsonArray jsonConfigurableOptions) {
        List<MentzTicketingConfigurableOption> configurableOptions = new ArrayList<>(jsonConfigurableOptions.size());

        for (JsonElement e : jsonConfigurableOptions) {
            JsonObject jsonOption = e.getAsJsonObject();

            //here we have key = value pairs
            Iterator iter = jsonOption.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry mEntry = (Map.Entry) iter.next();
                MentzTicketingConfigurableOption confOption = new MentzTicketingConfigurableOption((String) mEntry.getKey(), ((JsonElement) mEntry.getValue()).getAsString(), null);
                configurableOptions.add(confOption);
            }
        }

        return configurableOptions;
    }

    /**
     * Each key of each object is an option name whose value must be an object with a type and a
     * value. The value may be a single string or an array of them, and either way it ends up as a
     * list. Example: {"seat":{"type":"select","value":["1","2"]}} gives name seat, type select,
     * values [1, 2]. A missing type or value makes get return null and the call throw.
     */
    private List<MentzTicketingCustomOption> parseCustomOptions(JsonArray jsonCustomOptions) {
        List<MentzTicketingCustomOption> customOptions = new ArrayList<>(jsonCustomOptions.size());
        for (JsonElement e : jsonCustomOptions) {
            JsonObject jsonOption = e.getAsJsonObject();

            //here we have key = value pairs
            Iterator iter = jsonOption.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry mEntry = (Map.Entry) iter.next();

                String key = (String) mEntry.getKey();
                JsonObject value = ((JsonElement)mEntry.getValue()).getAsJsonObject();

                List<String> values = new ArrayList<>();
                if (value.get("value").isJsonArray()) {
                    JsonArray jsonValues = value.get("value").getAsJsonArray();
                    for (JsonElement jv : jsonValues) {
                        values.add(jv.getAsString());
                    }
                }
                else {
                    values.add(value.get("value").getAsString());
                }

                MentzTicketingCustomOption customOption = new MentzTicketingCustomOption(key, value.get("type").getAsString(), values);
                customOptions.add(customOption);
            }
        }
        return customOptions;
    }

    /**
     * Builds one child per array entry, resolving the parent's configurable options against the
     * child's own fields. Missing fields fall back to null strings, zero numbers and empty
     * custom-option lists, so a child's option lists are never null.
     */
    private List<MentzTicketingChildProduct> parseChildProducts(JsonArray childProducts, List<MentzTicketingConfigurableOption> configurableOptions) {
        List<MentzTicketingChildProduct> results = new ArrayList<>(childProducts.size());

        for (JsonElement e : childProducts) {
            JsonObject jsonChildProduct = e.getAsJsonObject();

            // Keyed by option key. Only keys the parent lists are looked at, so other array-valued
            // child fields are not treated as options.
            Map<String, MentzTicketingConfigurableOption> childConfigurableOptions = new HashMap<>();
            if (configurableOptions != null) {
                for (MentzTicketingConfigurableOption option : configurableOptions) {
                    if (jsonChildProduct.has(option.getKey())) {
                        // A parent option key found on the child must hold an array, or
                        // getAsJsonArray throws. An array shorter than two entries leaves the
                        // option out of this child, and entries past the second are ignored.
                        JsonArray jsonValueArray = jsonChildProduct.get(option.getKey()).getAsJsonArray();
                        if (jsonValueArray.size() >= 2) {
                            //key = value where value is an array: first entry is the value, the 2nd is the label
                            MentzTicketingConfigurableOption childOption = new MentzTicketingConfigurableOption(option.getKey(), jsonValueArray.get(0).getAsString(), jsonValueArray.get(1).getAsString());
                            childConfigurableOptions.put(option.getKey(), childOption);
                        }
                    }
                }
            }

            List<MentzTicketingCustomOption> customOptionsOptional = new ArrayList<>();
            if (jsonChildProduct.has("custom_options_optional")) {
                customOptionsOptional = parseCustomOptions(jsonChildProduct.get("custom_options_optional").getAsJsonArray());
            }

            List<MentzTicketingCustomOption> customOptionsRequired = new ArrayList<>();
            if (jsonChildProduct.has("custom_options_required")) {
                customOptionsRequired = parseCustomOptions(jsonChildProduct.get("custom_options_required").getAsJsonArray());
            }

            String description = null;
            if (jsonChildProduct.has("description")) {
                description = jsonChildProduct.get("description").getAsString();
            }

            String shortDescription = null;
            if (jsonChildProduct.has("shortDescription")) {
                shortDescription = jsonChildProduct.get("shortDescription").getAsString();
            }

            String name = null;
            if (jsonChildProduct.has("name")) {
                name = jsonChildProduct.get("name").getAsString();
            }

            // Stays 0 when absent; getAsFloat also accepts a numeric string.
            float price = 0;
            if (jsonChildProduct.has("price")) {
                price = jsonChildProduct.get("price").getAsFloat();
            }

            String sku = null;
            if (jsonChildProduct.has("sku")) {
                sku = jsonChildProduct.get("sku").getAsString();
            }

            int validityMinutes = 0;
            if (jsonChildProduct.has("validityminutes")) {
                validityMinutes = jsonChildProduct.get("validityminutes").getAsInt();
            }

            int validityMinutesWeekend = 0;
            if (jsonChildProduct.has("validityminutesweekend")) {
                validityMinutesWeekend = jsonChildProduct.get("validityminutesweekend").getAsInt();
            }

            String fixedValidFrom = null;
            if (jsonChildProduct.has("fixedvalidfrom")) {
                fixedValidFrom = jsonChildProduct.get("fixedvalidfrom").getAsString();
            }

            String fixedValidTo = null;
            if (jsonChildProduct.has("fixedvalidto")) {
                fixedValidTo = jsonChildProduct.get("fixedvalidto").getAsString();
            }

            String fixedvalidFromWeekend = null;
            if (jsonChildProduct.has("fixedvalidfromweekend")) {
                fixedvalidFromWeekend = jsonChildProduct.get("fixedvalidfromweekend").getAsString();
            }

            String taxInfo = null;
            if (jsonChildProduct.has("tax_class_id")) {
                taxInfo = jsonChildProduct.get("tax_class_id").getAsString();
            }

            int numCredits = 0;
            if (jsonChildProduct.has("numcredits")) {
                numCredits = jsonChildProduct.get("numcredits").getAsInt();
            }

            // The constructor takes many same-typed strings and ints (sku before name, fixed-from
            // values before tax info), so swapping two of them still compiles.
            MentzTicketingChildProduct childProduct = new MentzTicketingChildProduct(sku, name, shortDescription, description,
                    price, customOptionsOptional, customOptionsRequired, childConfigurableOptions, fixedValidFrom, fixedvalidFromWeekend,
                    taxInfo, validityMinutes, validityMinutesWeekend, numCredits);

            results.add(childProduct);
        }

        return results;
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        // httpStatusCode is only logged below; success or failure is decided by whether the body
        // is a JSON array, not by the status.
        super.onResponseReceived(request);

        try {
            String response = request.getResponseAsString();
            MDVLogger.d(getLogTag(), "HttpStatusCode: " + httpStatusCode + " Response: " + response);

            //check if the response is an Array (in this case parsing was okay, otherwise an error has occurred)
            JsonElement jElement = new JsonParser().parse(response);
            if (jElement.isJsonArray()) {
                JsonArray jArray = jElement.getAsJsonArray();

                for (JsonElement element : jArray) {
                    JsonObject product = element.getAsJsonObject();

                    // Optional blocks default to null for category, configurable options and
                    // descriptors, but to empty lists for custom options and children.
                    MentzTicketingProductCategory category = null;
                    if (product.has("category")) {
                        category = parseProductCategory(product.get("category").getAsJsonArray());
                    }

                    // Stays null when absent. parseChildProducts copes with null, but
                    // parseDescriptor loops over it, so a descriptor on a product without
                    // configurable_options throws and ends in the catch below.
                    List<MentzTicketingConfigurableOption> configurableOptions = null;
                    if (product.has("configurable_options")) {
                        configurableOptions = parseParentProductConfigurableOptions(product.get("configurable_options").getAsJsonArray());
                    }

                    List<MentzTicketingCustomOption> customOptionsOptional = new ArrayList<>();
                    if (product.has("custom_options_optional")) {
                        customOptionsOptional = parseCustomOptions(product.get("custom_options_optional").getAsJsonArray());
                    }

                    List<MentzTicketingCustomOption> customOptionsRequired = new ArrayList<>();
                    if (product.has("custom_options_required")) {
                        customOptionsRequired = parseCustomOptions(product.get("custom_options_required").getAsJsonArray());
                    }

                    // Created lazily, so it stays null when no descriptor attribute exists. Only
                    // custom_attrs keys starting with descriptor are parsed, each value being a
                    // JSON document inside a string, and they are matched against the required
                    // custom options only. If two descriptors concern the same configurable
                    // option, the later one stays in the map.
                    Map<MentzTicketingConfigurableOption, MentzTicketingDescriptor> descriptors = null;
                    if (product.has("custom_attrs")) {
                        JsonArray customAttrsJson = product.get("custom_attrs").getAsJsonArray();
                        for (JsonElement e : customAttrsJson) {
                            JsonObject customAttr = e.getAsJsonObject();
                            Iterator iter = customAttr.entrySet().iterator();
                            while (iter.hasNext()) {
                                Map.Entry mEntry = (Map.Entry) iter.next();
                                String key = (String) mEntry.getKey();
                                if (key.startsWith("descriptor")) {
                                    MentzTicketingDescriptor descriptor = parseDescriptor(((JsonElement) mEntry.getValue()).getAsString(), configurableOptions, customOptionsRequired);
                                    if (descriptors == null) {
                                        descriptors = new HashMap<>();
                                    }
                                    descriptors.put(descriptor.getConcernedConfigurableOption(), descriptor);
                                }
                            }
                        }
                    }

                    List<MentzTicketingChildProduct> childProducts = new ArrayList<>();
                    if (product.has("child_products")) {
                        childProducts = parseChildProducts(product.get("child_products").getAsJsonArray(), configurableOptions);
                    }

                    String description = null;
                    if (product.has("description")) {
                        description = product.get("description").getAsString();
                    }

                    String shortDescription = null;
                    if (product.has("shortDescription")) {
                        shortDescription = product.get("shortDescription").getAsString();
                    }

                    String name = null;
                    if (product.has("name")) {
                        name = product.get("name").getAsString();
                    }

                    float price = 0;
                    if (product.has("price")) {
                        price = product.get("price").getAsFloat();
                    }

                    String sku = null;
                    if (product.has("sku")) {
                        sku = product.get("sku").getAsString();
                    }

                    int numberOfCreditsToAdd = 0;
                    if (product.has("creditsToAdd")) {
                        numberOfCreditsToAdd = product.get("creditsToAdd").getAsInt();
                    }

                    String chargeSKU = null;
                    if (product.has("buyCreditsWithSku")) {
                        chargeSKU = product.get("buyCreditsWithSku").getAsString();
                    }

                    String type = null;
                    if (product.has("type")) {
                        type = product.get("type").getAsString();
                    }

                    // Always built, even when neither credit field is present, with 0 and null as
                    // defaults.
                    MentzTicketingCreditProductInfo mentzTicketingCreditProductInfo = new MentzTicketingCreditProductInfo(numberOfCreditsToAdd, chargeSKU);

                    // The parent needs the finished child list. The loop after it can only set
                    // each child's back reference once the parent exists.
                    MentzTicketingParentProduct currentProduct = new MentzTicketingParentProduct(sku, type, name, shortDescription,
                            description, price, customOptionsOptional, customOptionsRequired, configurableOptions, descriptors,
                            category, childProducts, mentzTicketingCreditProductInfo);

                    for (MentzTicketingChildProduct child : childProducts) {
                        child.setParentProduct(currentProduct);
                    }

                    products.add(currentProduct);
                }
                // Called once after every product is parsed, so getProducts is complete when the
                // listener runs.
                if (listener != null) {
                    listener.onRequestFinished(this);
                }
            }
            else {
                // A non-array body is read as an error object, and its message, if non-null, is
                // kept for the caller. A bare string or number body makes getAsJsonObject throw
                // and lands in the catch.
                JsonObject jObject = jElement.getAsJsonObject();
                if (jObject.has("message") && !jObject.get("message").isJsonNull()) {
                    mentzTicketingErrorMessage = jObject.get("message").getAsString();
                }
                if (listener != null) {
                    listener.onRequestFailed(this);
                }
            }
        }
        catch (Exception e) {
            // Any parse or type error, including one thrown midway after some products were added,
            // is reported as -4, which createMentzTicketingError maps to PARSER. httpStatusCode is
            // changed only when a listener exists.
            MDVLogger.w(getLogTag(), e.getMessage(), e);
            if (listener != null) {
                httpStatusCode = -4;
                listener.onRequestFailed(this);
            }
        }
    }

    /**
     * Parses a descriptor, itself a JSON string, into a lookup from custom-option choices to a
     * configurable-option value. The header gives column indices and labels. The labels pick the
     * configurable option by key and the custom options by name. Labels with no match are skipped,
     * so the custom-option list may be shorter than the label array and the configurable option
     * may be null.
     */
    private MentzTicketingDescriptor parseDescriptor(String descriptorString, List<MentzTicketingConfigurableOption> configurableOptions,
                                                     List<MentzTicketingCustomOption> customOptions) {
        JsonObject jObject = new JsonParser().parse(descriptorString).getAsJsonObject();

        JsonObject jHeader = jObject.get("header").getAsJsonObject();

        JsonObject jIndices = jHeader.get("indices").getAsJsonObject();
        int configurableOptionIndex = jIndices.get("configurable_option").getAsInt();
        JsonArray jCustomOptionIndices = jIndices.get("custom_options").getAsJsonArray();
        // Column positions inside each semicolon-separated value row, in the order the key is
        // built from them.
        int customOptionIndices[] = new int[jCustomOptionIndices.size()];
        int i = 0;
        for (JsonElement e : jCustomOptionIndices) {
            customOptionIndices[i] = e.getAsInt();
            i++;
        }

        JsonObject jLabels = jHeader.get("labels").getAsJsonObject();

        MentzTicketingConfigurableOption configurableOption = null;
        for (MentzTicketingConfigurableOption co : configurableOptions) {
            if (co.getKey().equals(jLabels.get("configurable_option").getAsString())) {
                configurableOption = co;
                break;
            }
        }

        JsonArray jCustomOptionLabels = jLabels.get("custom_options").getAsJsonArray();

        List<MentzTicketingCustomOption> descriptorCustomOptions = new ArrayList<>(jCustomOptionLabels.size());

        for (JsonElement e : jCustomOptionLabels) {
            for (MentzTicketingCustomOption customOption : customOptions) {
                if (customOption.getName().equals(e.getAsString())) {
                    descriptorCustomOptions.add(customOption);
                    break;
                }
            }
        }

        LinkedHashMap <String, String> values = new LinkedHashMap<>();

        // Example: indices configurable_option 2 and custom_options [0, 1] turn the row "A;B;C"
        // into the entry "A;B" -> "C". The LinkedHashMap keeps row order. A repeated key keeps its
        // first position but takes the later value. An index past the row's end throws.
        // String.split drops trailing empty fields, so "A;B;" has only two parts and index 2
        // fails.
        JsonArray valuesArray = jObject.get("values").getAsJsonArray();
        for (JsonElement e : valuesArray) {
            String valueString = e.getAsString();

            String splitString[] = valueString.split(";");

            //go through each custom option
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < customOptionIndices.length; j++) {
                // The separator goes only between parts, so a single custom-option index gives a
                // key with no ';'.
                if (j > 0) {
                    sb.append(";");
                }
                //build descriptor key from the value extracted from the split
                sb.append(splitString[customOptionIndices[j]]);
            }

            //map the descriptor key to the value extracted from the split
            values.put(sb.toString(), splitString[configurableOptionIndex]);
        }

        return new MentzTicketingDescriptor(configurableOption, descriptorCustomOptions, values);
    }
}
