package org.talvitec.upods;

import java.io.Serializable;

/*
 * Settings for application in general, like update interval or maximum
 * number of episodes
 */
public class Settings implements Serializable
{
    /**
     * A fixed version id keeps saved settings readable when compatible fields are added.
     */
    private static final long serialVersionUID = 1L;
    public int updateInterval;
    public int maxEpisods;
    public boolean firstRun;
    public boolean wifiOnly;
    public boolean wifiOnlyStreaming;
    public boolean showKeepWarning;
}
