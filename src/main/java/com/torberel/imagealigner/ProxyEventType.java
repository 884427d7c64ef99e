/*
 * Defines a fixed set of event kinds on top of EnumType and links text lines that start with known
 * tokens to listener callbacks. Each constant is an anonymous subclass whose delegateEvent calls
 * one ProxyEventListener method. All but two constants carry a token string. getEventForToken
 * scans values() and returns the constant whose token is a prefix of the given line, so a caller
 * can turn a line into a type and then dispatch it with delegateEvent. The other string constants
 * name further markers and registration replies; none of them is attached to a constant here.
 */
package com.torberel.imagealigner;

import com.torberel.core.utils.EnumType;

public abstract class ProxyEventType extends EnumType {
    
  /** 
   * main message token
   */
  public static final String MESSEGE_TOKEN = "LP:";
  
  /**
   * progress stream entry
   */
  public static final String STATUS_UPDATE_TOKEN = "LP: progress_percent";
  
  /**
   * input required stream token
   */
  public static final String WAIT_TOKEN = "LP: input_wait";
  
  /**
   * return code stream token
   */
  public static final String RETURN_TOKEN = "LP: return_code";
  
  /**
   * main message termination token
   */
  public static final String STREAM_CLOSING_TOKEN ="LP: close = 1";
  
  /**
   * Cancel input stream token
   */
  public static final String CANCEL = "cancel = 1";
  
  /**
   * command line input token for variation select resume
   */
  public static final String VARIATION_CHOICE = "variation_choice";
  
  /**
   * file included token
   */
  public static final String FILE_INCLUDED_TOKEN = "LP: final_group_image_";
  
  /**
   * File generated token
   */
  public static final String FILE_GENERATED_TOKEN = "LP: output_image_";
  
  /**
   * Choice picked and processing resumed
   */
  public static final String CHOICE_PICKED = "INFO: picking variaition choice";
  
  /**
   * Cancel acknowledged token
   */
  public static final String CANCEL_ACKNGE = "INFO: received cancel request";
  
  //======== Registeration responses
  public static final String REG_VALID = "LP: valid";
  public static final String REG_VERSION = "LP: version";
  public static final String REG_MODE = "LP: current_mode";
  public static final String REG_DAYS_REMAINING = "LP: num_trial_days_remaining";
  public static final String REG_RUNS_REMAINING = "LP: num_trial_runs_remaining";
  

  /** 
   * token defn
   */
  protected String token;
  
  /**
   * listener type dispatcher
   */
  public abstract void delegateEvent(ProxyEvent evt, ProxyEventListener listener);

  /**
   * Passes ProxyEventType itself, obtained through enumClass, rather than getClass(), which for
   * each constant would be its anonymous subclass. Constants built with this constructor alone
   * keep a null token.
   */
  private ProxyEventType(int value, String description) {
    super(value, description, enumClass());
  }
  
 /**
  * Used by the token-bearing constants; the token set here is what getEventForToken tests as a
  * line prefix.
  */
 ProxyEventType(int value, String description, String token) {
    this(value,description);
    this.token = token;
  }

  /**
   * Has no token, so getEventForToken never returns this constant; code must refer to it directly.
   */
  public static ProxyEventType PROCESS_STARTED =
    new ProxyEventType(0, "Process started") {
      public void delegateEvent(ProxyEvent evt, ProxyEventListener listener) {
        listener.processStarted(evt);
      }
  };
  
  public static ProxyEventType PROCESS_FINISHED =
      new ProxyEventType(1, "Process finished", RETURN_TOKEN) {
        public void delegateEvent(ProxyEvent evt, ProxyEventListener listener) {
          listener.processFinished(evt);
        }
  };
  public static ProxyEventType PROCESS_CANCELED =      
      new ProxyEventType(2, "Process Canceled", CANCEL_ACKNGE) {
        public void delegateEvent(ProxyEvent evt, ProxyEventListener listener) {
          listener.processCanceled(evt);
        }
  };
  public static ProxyEventType PROCESS_WAITING =      
      new ProxyEventType(3, "Process waiting", WAIT_TOKEN) {
        public void delegateEvent(ProxyEvent evt, ProxyEventListener listener) {
          listener.processWaiting(evt);
        }
  };
  
  public static ProxyEventType FILE_INCLUDED =      
      new ProxyEventType(4, "File included", FILE_INCLUDED_TOKEN) {
        public void delegateEvent(ProxyEvent evt, ProxyEventListener listener) {
          listener.fileIncluded(evt);
        }
  };
  
  public static ProxyEventType FILE_GENERATED =      
      new ProxyEventType(6, "File generated", FILE_GENERATED_TOKEN) {
        public void delegateEvent(ProxyEvent evt, ProxyEventListener listener) {
          listener.fileGenerated(evt);
        }
  };
  
  public static ProxyEventType STATUS_CHANGED =      
      new ProxyEventType(7, "Status changed", STATUS_UPDATE_TOKEN) {
        public void delegateEvent(ProxyEvent evt, ProxyEventListener listener) {
          listener.progressChanged(evt);
        }
  };

  public static ProxyEventType PROCESS_RESUMED =      
      new ProxyEventType(8, "Process Resumed", CHOICE_PICKED) {
        public void delegateEvent(ProxyEvent evt, ProxyEventListener listener) {
          listener.processResumed(evt);
        }
  };
  
  // non streaming event types
  public static ProxyEventType UNEXPECTED_TERMINATED =      
      new ProxyEventType(9, "Terminated") {
        // Reuses processFinished, so a listener can tell this apart from PROCESS_FINISHED only
        // through the event's getType. It also has no token.
        public void delegateEvent(ProxyEvent evt, ProxyEventListener listener) {
          listener.processFinished(evt);
        }
  };
  
    /**
     * Has no initializer, so the class that enumClass stores here while the constants above are
     * being built is not cleared when static initialization reaches this declaration.
     */
    static Class cachedClass;
    
    private static Class enumClass() {
        Class clazz = cachedClass;
        if (clazz == null) {
            try {
                clazz = Class.forName("com.torberel.imagealigner.ProxyEventType");
            } catch (ClassNotFoundException e){
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedClass = clazz;
        }
        return clazz;
    }

    /**
     * Resolves the class the same way enumClass does, then copies EnumType's array into a typed
     * array. System.arraycopy throws ArrayStoreException if any element is not a ProxyEventType.
     */
    public static ProxyEventType[] values() {
        Class clazz = cachedClass;
        if (clazz == null) {
            try {
                clazz = Class.forName("com.torberel.imagealigner.ProxyEventType");
            } catch (ClassNotFoundException e){
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedClass = clazz;
        }
        EnumType[] enums = EnumType.values(clazz);
        ProxyEventType[] types = new ProxyEventType[enums.length];
        System.arraycopy(enums, 0, types, 0, enums.length);
        return types;
    }    
    
    /**
     * Returns null for a null line or when no token matches. For example, "LP: progress_percent
     * 42" starts with STATUS_UPDATE_TOKEN and yields STATUS_CHANGED. No assigned token is a prefix
     * of another, so the result does not depend on the order values returns.
     */
    public static ProxyEventType getEventForToken(String token)  {
      ProxyEventType result = null;
      if (token != null ) {
        ProxyEventType[] all = ProxyEventType.values();
        for( int i = 0; i < all.length; i++) {
          String thisToken = all[i].getToken();
          if( thisToken != null )
            if (token.startsWith(thisToken)) {
              result = all[i];
              break;
            }
        }          
      }
      
      return result;
    }
    
    public String getToken(){
      return token;
    }

   
    
}
