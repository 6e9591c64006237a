/*
 * Plain holder of public package fields; it has no methods or checks.
 */
package com.obdator.engine.appinfo;

public class PackageData
{
    public String packageName;
    public String versionName;
    public String[] activities;
    public String installer;
    public String signature;
    public String[] permissions;
}
