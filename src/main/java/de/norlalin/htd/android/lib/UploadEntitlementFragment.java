/*
 * Lets the user collect up to five files, from storage or the camera, and upload them as one
 * batch. Picks and photos come back through onActivityResult, where each file's size and name are
 * checked before it joins the adapter. The adapter calls run after each add or delete, so the
 * empty view follows the list. The upload button hands the adapter's files and a progress dialog
 * to EntitlementsTask, which reports through onMessage with either an error dialog or a success
 * dialog whose confirm button goes back. Two button groups swap visibility to switch between the
 * main actions and the file sources.
 */
package de.norlalin.htd.android.lib;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.task.EntitlementsTask;
import de.norlalin.htd.android.lib.util.FileUtil;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UploadEntitlementFragment extends BaseFragment implements View.OnClickListener, ActionCallback, de.norlalin.htd.android.lib.task.StringCallback {
    /**
     * Created in onCreateView with an empty list; every change to the list goes through it.
     */
    private EntitlementFileAdapter adapter;
    private FrameLayout buttonsContainer;
    private FrameLayout newButtonsContainer;
    private LinearLayout startMessageContainer;
    private TextView emptyView;
    /**
     * Only the boolean constructor sets this. The no-argument constructor leaves it false, so the
     * start message stays hidden.
     */
    private boolean showStartMessage = false;
    /**
     * The photo target created before the camera starts. The result for request 333 reads its name
     * and path, and a storage pick sets it back to null.
     */
    private EntitlementFile currentFile;

    /** For the framework, which recreates the fragment with this constructor. */
    public UploadEntitlementFragment() {
    }

    public UploadEntitlementFragment(boolean showStartMessage) {
        this.showStartMessage = showStartMessage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getTAG() {
        return "UploadEntitlement";
    }

    @Override
    public BaseFragment reset() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_upload_entitlement, container, false);

        ListView listView = view.findViewById(R.id.entitlement_list);
        // The fragment itself is the ActionCallback, so adding or deleting a row ends in run and
        // then updateEmptyView.
        this.adapter = new EntitlementFileAdapter(this, new ArrayList<>(), this);
        listView.setAdapter(adapter);

        buttonsContainer = view.findViewById(R.id.buttons_container);
        newButtonsContainer = view.findViewById(R.id.new_buttons_container);

        startMessageContainer = view.findViewById(R.id.entitlement_start_message_container);
        // Visible only when the fragment was built with the start message flag; the continue
        // button hides it.
        startMessageContainer.setVisibility(showStartMessage ? View.VISIBLE : View.GONE);

        // Add Button listener
        view.findViewById(R.id.btn_upload_filesystem).setOnClickListener(this);
        view.findViewById(R.id.btn_upload_start).setOnClickListener(this);
        view.findViewById(R.id.btn_new_file).setOnClickListener(this);
        view.findViewById(R.id.btn_take_photo).setOnClickListener(this);
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.btn_continue_entitlement).setOnClickListener(this);

        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        // Set EmptyView visibility
        emptyView = view.findViewById(R.id.empty_view);
        // Runs after both adapter and emptyView are set. With the list still empty, the empty view
        // starts out visible.
        updateEmptyView();

        return view;
    }

    /**
     * Returns true when the needed permissions are already granted, or on versions below Jelly
     * Bean where none are checked. Otherwise it sends one request for all missing permissions and
     * returns false, and the caller skips its action for this click. Camera permission is added
     * only when isCamera is set. With no activity, no request is sent and true is returned.
     */
    private boolean requestStoragePermissions(boolean isCamera, int requestCode) {
        List<String> permissions = new ArrayList<>();
        // Check the SDK version and whether the permission is already granted or not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (isCamera && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            FragmentActivity activity = getActivity();
            if (activity != null && permissions.size() > 0) {
                // Both callers pass request code 101, so a permission result cannot tell a storage
                // pick from a photo.
                ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), requestCode);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_upload_start) {
            // An empty list never starts a task; the user is asked to attach a file first.
            if (adapter.getCount() > 0) {
                Dialog progressDialog = ProgressDialogs.showWorkingDialog(getActivity());
                // The fragment is passed as the StringCallback, so the task's outcome arrives in
                // onMessage. The progress dialog is handed to the task together with the files.
                EntitlementsTask entitlementsTask = new EntitlementsTask(getContext(), this, adapter.getFiles(), progressDialog);
                entitlementsTask.execute();
            } else {
                InfoDialogs.showAttachFileRequired(getContext());
            }
        } else if (id == R.id.btn_cancel) {
            SystemListener systemListener = getBackButtonHandler();
            if (systemListener != null) {
                systemListener.onBackPressed();
            }
        } else if (id == R.id.btn_upload_filesystem) {
            if (requestStoragePermissions(false, 101)) {
                // Checked before each pick: with four files the picker still opens, but with five
                // the limit dialog appears. So the list reaches at most five files through these
                // buttons.
                if (adapter.getCount() < 5) {
                    Intent openAttachmentIntent = new Intent();
                    openAttachmentIntent.setAction(Intent.ACTION_GET_CONTENT);
                    // Any MIME type is offered here; the file type is checked by its name only
                    // after the result returns.
                    openAttachmentIntent.setType("*/*");
                    startActivityForResult(openAttachmentIntent, 332);
                } else {
                    InfoDialogs.showFileLimitExceeded(getContext());
                }
            }
        } else if (id == R.id.btn_take_photo) {
            if (requestStoragePermissions(true, 101)) {
                if (adapter.getCount() < 5) {
                    Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    try {
                        File file = createImageFile();
                        Uri photoURI = Uri.fromFile(file);
                        // Set before the camera starts because the photo's result intent is never
                        // read. onActivityResult takes the name and path from here instead.
                        currentFile = new EntitlementFile(this);
                        currentFile.setFilePath(file.getAbsolutePath());
                        currentFile.setFileName(file.getName());
                        // The camera app writes the photo directly into this file.
                        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                        // Relax the VM policy so the file URI can be handed to the camera app
                        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                        StrictMode.setVmPolicy(builder.build());

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Ensure that there's a camera activity to handle the intent
                    if (openCameraIntent.resolveActivity(getContext().getPackageManager()) != null) {
                        // Request code 333 marks a photo result, and 332 marks a storage pick.
                        startActivityForResult(openCameraIntent, 333);
                    }
                } else {
                    InfoDialogs.showFileLimitExceeded(getContext());
                }
            }
        } else if (id == R.id.btn_new_file) {
            // The new-file button swaps the main buttons for the file source buttons; back and
            // continue swap them back.
            buttonsContainer.setVisibility(View.GONE);
            newButtonsContainer.setVisibility(View.VISIBLE);
        } else if (id == R.id.btn_back) {
            buttonsContainer.setVisibility(View.VISIBLE);
            newButtonsContainer.setVisibility(View.GONE);
        } else if (id == R.id.btn_continue_entitlement) {
            buttonsContainer.setVisibility(View.VISIBLE);
            newButtonsContainer.setVisibility(View.GONE);
            startMessageContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with other request codes or without RESULT_OK, such as a cancelled pick, are
        // ignored.
        if (requestCode == 332 && resultCode == Activity.RESULT_OK) {
            // New attachment!
            currentFile = null;
            // The document selected by the user will be returned in the
            // intent.
            Uri selectedDoc = data.getData();

            // The picked content is copied into the cache, and that copy is what gets checked and
            // uploaded. A null result is reported as a failure to get the file.
            File file = FileUtil.copyUriToCache(getContext(), selectedDoc);
            if (file != null) {
                // Size is checked before type, so a file that is both too large and of a wrong
                // type reports the size error.
                if (!isFileSizeOk(file.getAbsolutePath())) {
                    showErrorMessage(getString(R.string.ent_max_size_err));
                } else if (!isAllowedFileType(file.getName())) {
                    showErrorMessage(getString(R.string.ent_file_not_allowed_err));
                } else {
                    EntitlementFile attachmentFile = new EntitlementFile(this);
                    attachmentFile.setFileName(file.getName());
                    attachmentFile.setFilePath(file.getAbsolutePath());
                    adapter.addItem(attachmentFile);
                }
            } else {
                showErrorMessage(getString(R.string.ent_failed_to_get_file_err));
            }
        } else if (requestCode == 333 && resultCode == Activity.RESULT_OK) {
            // createImageFile always ends the name in ".jpg", so photos created here pass this
            // check.
            if (!isAllowedFileType(currentFile.getFileName())) {
                showErrorMessage(getString(R.string.ent_file_not_allowed_err));
            } else {
                // An oversized photo is compressed in place instead of being rejected. A missing
                // file also fails isFileSizeOk and goes to compression.
                if (!isFileSizeOk(currentFile.filePath)) {
                    FileUtil.compressImage(new File(currentFile.getFilePath()));
                }
                adapter.addItem(currentFile);
            }
        }
    }

    private boolean isAllowedFileType(String filename) {
        // Matches by extension, ignoring case, so "Scan.PDF" passes while "scan.pdf.txt" fails.
        return (filename.toLowerCase().endsWith(".pdf") ||
                filename.toLowerCase().endsWith(".jpg") ||
                filename.toLowerCase().endsWith(".jpeg") ||
                filename.toLowerCase().endsWith(".png") ||
                filename.toLowerCase().endsWith(".jpe") ||
                filename.toLowerCase().endsWith(".jfif"));
    }

    private boolean isFileSizeOk(String filePath) {
        File fileToTest = new File(filePath);

        // The bound is exclusive, so 5,000,000 bytes pass and 5,000,001 fail. A path that does not
        // exist also fails.
        return (fileToTest.exists() && (fileToTest.length() < 5000001));
    }

    private void showErrorMessage(String info) {
        InfoDialogs.showInfoMessage(getContext(), info);
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp;
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a random part between the timestamp prefix and ".jpg", so two photos
        // taken in the same second still get separate files. They are stored in the app's own
        // pictures folder on external storage.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    private void updateEmptyView() {
        // Shown when the adapter is null or holds no files.
        emptyView.setVisibility(adapter != null && adapter.getCount() != 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void run() {
        updateEmptyView();
    }

    @Override
    public void onMessage(String message) {
        // A non-empty message is the upload's error text and opens an error dialog. Otherwise the
        // upload counts as done, and confirming the success dialog goes back through
        // BackOnConfirmListener.
        if (StringUtils.isNotEmpty(message)) {
            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                    .setContext(getContext())
                    .setTitle("entitlements")
                    .setMessage(message)
                    .build());
        } else {
            CommonDialogs.showUploadSuccessDialog(getContext(), new BackOnConfirmListener(this));
        }
    }
}
