/*
 * Keeps one process-wide set of on/off flags for five named background jobs, one flag per name
 * constant, so callers can check whether a job is already underway. setRunning and setNotRunning
 * both go through setServiceState to change a flag, and isRunning reads it back. All three match
 * the given name against the constants. A name matching no constant changes nothing and reads as
 * not running, and a null name throws NullPointerException.
 */
package de.d360.android.sdk.v2.sdk.thread;

public class Manager {
    
    /**
     * Names accepted by setRunning, setNotRunning and isRunning; each one maps to one of the flag
     * fields below.
     */
    public static final String SERVICE_REQUEST_SERVICE_REQUEST = "requestServiceForRequest";
    public static final String SERVICE_REQUEST_SERVICE_DOWNLOAD = "requestServiceForDownload";
    public static final String SERVICE_REQUEST_GCM_REGISTRATION = "requestServiceGcmRegistration";
    public static final String SERVICE_REQUEST_CRM_REGISTRATION = "requestServiceCrmRegistration";
    public static final String ACTIVITY_OVERLAY = "overlayActivity";
    
    /**
     * All flags start false and live in the single instance, so a state set anywhere in the
     * process is seen by every caller of getInstance.
     */
    protected boolean requestServiceRequestRunning = false;
    protected boolean requestServiceDownloadRunning = false;
    protected boolean requestServiceGcmRegistrationRunning = false;
    protected boolean requestServiceCrmRegistrationRunning = false;
    protected boolean activityOverlayRunning = false;
    
    private Manager(){
        //singleton pattern
    }
    
    /**
     * The JVM initialises this holder class on the first getInstance call, which creates the
     * instance lazily and only once without explicit locking.
     */
    private static class InstanceHolder{
        public static final Manager instance = new Manager();
    }
    
    public static Manager getInstance(){
        return InstanceHolder.instance;
    }
    
    public void setRunning(String serviceName){
        boolean runningState = true;
        setServiceState(serviceName, runningState);
    }
    
    /**
     * The checks run one after another rather than as else-if. Since the constants differ even
     * ignoring case, at most one matches; otherwise the false default is returned.
     */
    public boolean isRunning(String serviceName){
        boolean isRunning = false;
        
        if(serviceName.equalsIgnoreCase(SERVICE_REQUEST_SERVICE_REQUEST)){
            isRunning = requestServiceRequestRunning;
        }
        
        if(serviceName.equalsIgnoreCase(SERVICE_REQUEST_SERVICE_DOWNLOAD)){
            isRunning = requestServiceDownloadRunning;
        }
        
        if(serviceName.equalsIgnoreCase(SERVICE_REQUEST_GCM_REGISTRATION)){
            isRunning = requestServiceGcmRegistrationRunning;
        }
        
        if(serviceName.equalsIgnoreCase(SERVICE_REQUEST_CRM_REGISTRATION)){
            isRunning = requestServiceCrmRegistrationRunning;
        }
        
        if(serviceName.equalsIgnoreCase(ACTIVITY_OVERLAY)){
            isRunning = activityOverlayRunning;
        }
        
        
        return isRunning;
    }
    
    public void setNotRunning(String serviceName){
        boolean runningState = false;
        setServiceState(serviceName, runningState);
    }
    
    /**
     * Shared by setRunning and setNotRunning; an unknown name leaves every flag untouched.
     */
    private void setServiceState(String serviceName, boolean state){
        if(serviceName.equalsIgnoreCase(SERVICE_REQUEST_SERVICE_REQUEST)){
            requestServiceRequestRunning = state;
        }
        
        if(serviceName.equalsIgnoreCase(SERVICE_REQUEST_SERVICE_DOWNLOAD)){
            requestServiceDownloadRunning = state;
        }
        
        if(serviceName.equalsIgnoreCase(SERVICE_REQUEST_GCM_REGISTRATION)){
            requestServiceGcmRegistrationRunning = state;
        }
        
        if(serviceName.equalsIgnoreCase(SERVICE_REQUEST_CRM_REGISTRATION)){
            requestServiceCrmRegistrationRunning = state;
        }
        
        if(serviceName.equals(ACTIVITY_OVERLAY)){
            activityOverlayRunning = state;
        }
    }
}
