/*
 * Supplies the chosen upload files to a ListView and turns them into File objects for the upload.
 * Every add or delete changes the shared items list, runs the ActionCallback so the owner can
 * refresh its own views, and only then calls notifyDataSetChanged. Rows reuse a view holder kept
 * in the row view's tag. Each bind attaches a new delete listener that carries the row's current
 * position.
 */
package de.norlalin.htd.android.lib;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to provide item of the {@link EntitlementFile}
 */
class EntitlementFileAdapter extends BaseAdapter {
    final UploadEntitlementFragment fragment;
    /**
     * Holds only EntitlementFile objects. getEntitlementFile casts each entry, and
     * DeleteItemClickListener removes from this same list by index.
     */
    List items = new ArrayList<>();
    ActionCallback listener;

    EntitlementFileAdapter(UploadEntitlementFragment uploadEntitlementFragment, List items, ActionCallback listener) {
        this.fragment = uploadEntitlementFragment;
        this.items = items;
        this.listener = listener;
    }

    void addItem(EntitlementFile file) {
        items.add(file);
        listener.run();
        notifyDataSetChanged();
    }

    /**
     * Builds one File per entry from its stored path, in list order. An empty list gives an empty
     * result.
     */
    List getFiles() {
        List result = new ArrayList();
        for (Object file : items) {
            result.add(new File(((EntitlementFile) file).getFilePath()));
        }
        return result;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public EntitlementFile getEntitlementFile(int position) {
        return (EntitlementFile) items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getEntitlementFile(position);
    }

    @Override
    public long getItemId(int position) {
        // EntitlementFile does not override hashCode, so the id follows the object's identity
        // rather than its position.
        return getEntitlementFile(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View newView = convertView;
        EntitlementItemHolder holder = null;

        final EntitlementFile file = getEntitlementFile(position);
        // With no recycled view, the row is inflated once and its child views are cached in the
        // holder, so later binds skip findViewById.
        if (null == convertView) {
            holder = new EntitlementItemHolder(this);
            LayoutInflater inflater = LayoutInflater.from(fragment.getContext());
            newView = inflater.inflate(R.layout.entitlement_listitem, null);
            holder.titleView = newView.findViewById(R.id.title);
            holder.deleteButton = newView.findViewById(R.id.delete_btn);
            newView.setTag(holder);
        } else {
            holder = (EntitlementItemHolder) convertView.getTag();
        }

        holder.titleView.setText(file.getFileName());
        DeleteItemClickListener deleteItemClickListener = new DeleteItemClickListener(this, position);
        holder.deleteButton.setOnClickListener(deleteItemClickListener);

        return newView;
    }
}
