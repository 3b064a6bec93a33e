/*
 * Plain holder filled by parseUserProfile with credit, download counts and last-modified times.
 */
package com.galnovio.freshface.client;

public class UserProfile {
    public int credit;
    public long themeListUpdateTime;
    public int themeDownloaded;
    public long widgetListUpdateTime;
    public int widgetDownloaded;
    public long personalityUpdateTime;
}
