/*
 * Downloads one image through the generic download service and saves it as a local file. The
 * background step builds a downloadImage request for fileName and lets the parent send it and find
 * the download root node. It then decodes the Base64 text of the node's blob child and writes the
 * bytes under the file name without its path prefix. On the UI thread handleResult reports either
 * errorMessage through setText or the saved File through setValue, both keyed by requestId.
 */
package de.norlalin.htd.android.lib.adapter;

import java.io.File;

import android.content.Context;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.client.api.ApiValueListener;
import de.norlalin.htd.android.lib.util.FileUtil;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.sys4.lib.Base64Codec;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("unchecked")
public class ImageDownloadTask extends AbstractDataTask {

    private ApiValueListener api = null;
    private String fileName;

    @Override
    protected Object doInBackground(Object[] params) {
        return this.downloadImage();
    }

    @Override
    protected void onPostExecute(Object valueList) {
        this.handleResult((Node) valueList);
    }

    public ImageDownloadTask(ApiValueListener api, Context ctx, String fileName) {
        super(ctx, "generic.DownloadProzess", "download", true, ImageDownloadTask.class.getSimpleName());
        this.fileName = fileName;
        this.api = api;
    }

    /**
     * Process the result returned from doInBackground method
     *
     * @param speceList list of downloadable objects
     */
    protected void handleResult(Node speceList) {
        super.onPostExecute(speceList);
        if (!StringUtils.isNullOrEmpty(this.errorMessage)) {
            //Error!
            api.setText(requestId, this.errorMessage);
        } else {
            File file = FileUtil.getHtdlibFile(this.context, FileUtil.stripPathPrefix(fileName));
            api.setValue(requestId, file);
        }
    }

    /**
     * Download a resource.
     *
     * @param values unused
     */
    protected Node downloadImage(String... values) {
        //Aufruf Webservice
        String soapTemplate = "<downloadImage fileName=\""+fileName+"\"/>";
        // The parent reads four entries from its argument array, so the unused slots must be
        // present as nulls. It returns null on a transport failure and also when the service
        // reports an error, in which case it has already set errorMessage.
        Node response = (Node) super.doInBackground(new String[]{soapTemplate, null, null, null});

        if (response == null) {
            this.errorMessage = this.context.getString(R.string.htapi_err_technical);
        } else {
            NodeList blobs = response.getChildNodes();
            String sBlob = this.extractBlob(blobs);
            //write to file
            if (!FileUtil.writeBytes(this.context, FileUtil.stripPathPrefix(this.fileName), Base64Codec.decode(sBlob))) {
                this.errorMessage = this.context.getString(R.string.htapi_err_technical);
            }
        }

        return response;
    }

    private String extractBlob(NodeList children) {

        String result = "";
        // Iterate through the blob nodes
        for (int i = 0; i < children.getLength(); i++) {

            // Get the node
            Node tempNode = children.item(i);

            // The name must match exactly. There is no break, so the last blob child wins, and the
            // result stays empty when there is none.
            if (tempNode.getNodeName().compareTo("blob") == 0) {
                result = tempNode.getTextContent();
            }
        }
        return result;
    }
}
