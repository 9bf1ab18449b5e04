/*
 * Fetches a list of image regions for regionName through the generic download service. The
 * background step sends a downloadImageCregionList request. For each child of the returned
 * download node it stores a Pair of that child's fileName and regionName attributes in regions.
 * handleResult then hands either errorMessage or that list to the listener under requestId.
 */
package de.norlalin.htd.android.lib.adapter;

import android.content.Context;
import android.util.Pair;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.client.api.ApiValueListener;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("unchecked")
public class RegionListTask extends AbstractDataTask {

    private ApiValueListener api = null;
    private String regionName;

    @Override
    protected Object doInBackground(Object[] params) {
        return this.downloadRegions((String[]) params);
    }

    @Override
    protected void onPostExecute(Object valueList) {
        this.handleResult((Node) valueList);
    }

    public RegionListTask(ApiValueListener api, Context ctx, String regionName) {
        super(ctx, "generic.DownloadProzess", "download", true, RegionListTask.class.getSimpleName());
        this.regionName = regionName;
        this.api = api;
    }

    /**
     * Rebuilt on the background thread by downloadRegions and read afterwards by handleResult on
     * the UI thread; it is null until the task has run. For example, a response with two children
     * yields two pairs in document order.
     */
    private List regions;
    /**
     * Process the result returned from doInBackground method
     *
     * @param speceList list of downloadable objects
     */
    protected void handleResult(Node speceList) {
        super.onPostExecute(speceList);

        // The listener gets setText with the error when there is one, and setValue with the
        // region list otherwise.
        if (!StringUtils.isNullOrEmpty(this.errorMessage)) {
            //Error!
            api.setText(requestId, this.errorMessage);
        } else {
            api.setValue(requestId, regions);
        }
    }

    /**
     * Download a resource.
     *
     * @param values unused
     */
    protected Node downloadRegions(String... values) {
        regions = new ArrayList<Pair<String, String>>();

        //Aufruf Webservice
        String soapTemplate = "<downloadImageCregionList regionName=\""+regionName+"\"/>";
        // Four entries are needed because the parent indexes slots 0 to 3. A null result means
        // either a transport failure or a service error already stored in errorMessage.
        Node response = (Node) super.doInBackground(new String[]{soapTemplate, null, null, null});

        if (response == null) {
            this.errorMessage = this.context.getString(R.string.htapi_err_technical);
        } else {
            NodeList mapNodes = response.getChildNodes();

            if(mapNodes.getLength() > 0){
                //Iterate Image Nodes
                for(int i = 0; i < mapNodes.getLength(); i++){

                    // Every child must be an element carrying both attributes. The local
                    // regionName shadows the field, which was already used to build the request.
                    String fileName = mapNodes.item(i).getAttributes().getNamedItem("fileName").getTextContent();
                    String regionName = mapNodes.item(i).getAttributes().getNamedItem("regionName").getTextContent();

                    regions.add(new Pair(fileName, regionName));
                }
            }
        }
        return response;
    }
}
