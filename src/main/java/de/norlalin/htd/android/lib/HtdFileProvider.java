package de.norlalin.htd.android.lib;

import android.support.v4.content.FileProvider;

/**
 * The library's file provider (authority: package name plus ".htdfileprovider", see
 * PlanListFragment). A class of its own, because an app holds each provider class once and the
 * app's own FileProvider serves its GPX files.
 */
public class HtdFileProvider extends FileProvider {
}
