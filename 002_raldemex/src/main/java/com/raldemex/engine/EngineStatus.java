package com.raldemex.engine;

/**
 * The Engine status interface.
 */
public interface EngineStatus
{
    /**
     * The <i>Engine.UpTime</i> status field in seconds. The information is
     * also available via the <i>Engine.UpTime</i> status field.
     */
    public long getUptime();

    /**
     * The <i>Engine.NumReceived</i> status field. The information is also
     * available via the <i>Engine.NumReceived</i>status field.
     */
    public long getNumReceived();

    /**
     * The <i>Engine.NumProcessed</i> status field. The information is also
     * available via the <i>Engine.NumProcessed</i> status field.
     */
    public long getNumProcessed();

    /**
     * The <i>Engine.NumFastTracked</i> Field. The information is also
     * available via the <i>Engine.NumFastTracked</i> status field.
     */
    public long getNumFastTracked();

    /**
     * The <i>Transport.OutEventsCreated</i> status field. The information is
     * also available via the <i>Engine.NumOutEventsCreated</i> status field.
     */
    public long getNumOutEventsCreated();

    /**
     * The <i>Engine.NumOutEventsSent</i> status field. The information is also
     * available via the <i>Transport.OutEventsSent</i> status field.
     */
    public long getNumOutEventsSent();

    /**
     * The <i>Engine.NumContexts</i> status field. The information is also
     * available via the <i>Engine.NumContexts</i> status field.
     */
    public int getNumContexts();

    /** The <i>Engine.NumMonitors</i> status field. The information is also
     * available via the <i>Engine.NumMonitors</i> status field.
     */
    public int getNumMonitors();

    /**
     * The <i>Engine.NumProcesses</i> status field. The information is also
     * available via the <i>Engine.NumProcesses</i> status field.
     */
    public int getNumProcesses();

    /**
     * The <i>Engine.NumJavaApplications</i> status field. The information is
     * also available via the <i>Engine.NumJavaApplications</i> status field.
     */
    public int getNumJavaApplications();

    /**
     * The <i>Engine.NumListeners</i> status field. The information is also
     * available via the <i>Engine.NumListeners</i> status field.
     */
    public int getNumListeners();

    /** The <i>Engine.NumSubListeners</i> status field. The information is also
     * available via the <i>Engine.NumSubListeners</i> status field.
     */
    public int getNumSubListeners();

    /**
     * The <i>Engine.NumEventTypes</i> status field. The information is also
     * available via the <i>Engine.NumEventTypes</i> status field.
     */
    public int getNumEventTypes();

    /**
     * The <i>Engine.QueuedFastTrack</i> status field. The information is also
     * available via the <i>Engine.NumQueuedFastTrack</i> status field.
     */
    public int getNumQueuedFastTrack();

    /**
     * The <i>Engine.QueuedInput</i> status field. The information is also
     * available via the <i>Engine.NumQueuedInput</i> status field.
     */
    public int getNumQueuedInput();

    /**
     * The <i>Transport.NumConsumers</i>status field. The information is also
     * available via the <i>Transport.NumConsumers</i> status field.
     */
    public int getNumConsumers();

    /**
     * The <i>Transport.OutEventsQueue</i> status field. The information is also
     * available via the <i>Transport.OutEventsQueue</i> status field.
     */
    public int getNumOutEventsQueued();

    /**
     * Returns the status of the engine as a String.  This is a multi-line
     * description of the state of the engine.
     *
     * @return A String representation of the engine status.
     */
    public String toString();
}
