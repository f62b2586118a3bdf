/*
 * Static, mutable settings for UpdateNotifier: the POST endpoint and the JSON key names it reads
 * from the response's data object.
 */
package com.ralleto.h;

public class UpdateConfig {

    public static String serverUrl = "https://updates.example/web_api/live_apps/getfromserver.php";
    public static String packageKey = "pkg_name";
    public static String versionCodeKey = "version_code";
    public static String updateRequiredKey = "update_required";
    public static String extraInfoKey = "extra_info";
}
