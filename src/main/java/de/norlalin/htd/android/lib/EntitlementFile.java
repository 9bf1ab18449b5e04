package de.norlalin.htd.android.lib;

/**
 * Holds name and path of a file selected for the entitlement upload.
 */
class EntitlementFile {
    String fileName;
    String filePath;
    /**
     * Keeps the owning fragment; name and path stay null until set.
     */
    final UploadEntitlementFragment fragment;

    EntitlementFile(UploadEntitlementFragment fragment) {
        this.fragment = fragment;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    String getFilePath() {
        return filePath;
    }

    void setFilePath(String path) {
        this.filePath = path;
    }
}
