package com.velralio.pfu.mobile.device;

import java.io.Serializable;

/**
 * @file   SSDeviceConnectionError.java
 */
public class SSDeviceConnectionError  implements Serializable
{
   /**
    * Connection error codes; 3 has no named constant. Only package code can construct these
    * errors.
    */
   public static final int DEVICE_USED = 1;
   public static final int WRONG_PASSWORD = 2;
   public static final int BAD_NETWORK_CONNECTION = 4;
   public static final int UNEXPECTED_SW_ERROR = 5;

	   /** this is error_code. */
   private int error_code;

   /** 
    * @fn SSDeviceConnectionError()
    * @brief Constructor.
    * @param errorCode
    *            error code 
    */   
   SSDeviceConnectionError(int errorCode){
	   error_code = errorCode;
   }
	    
	 /** 
	  * @fn public int getErrorCode() {
      * @brief This interface is used to Returns error code. 
     * @return int error code
     */
    public int getErrorCode()
    {
 	   return error_code;
    }
}
