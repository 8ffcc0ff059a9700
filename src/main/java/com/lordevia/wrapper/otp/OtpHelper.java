/*
 * Derives six-digit time-based one-time passwords from a shared secret string, using the
 * SntpClient time rounded to the minute. main prints codes for that minute and the next;
 * generateOtp returns the previous minute's code as a zero-padded string.
 */
package com.lordevia.wrapper.otp;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.time.DateUtils;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;

public class OtpHelper {
	
	
	 public static void main(String[] args) throws IOException, NoSuchAlgorithmException, InvalidKeyException {
	        // Seed this with a secret
			 TimeBasedOneTimePasswordGenerator totp=new TimeBasedOneTimePasswordGenerator();
		    KeyGenerator keyGenerator = KeyGenerator.getInstance(totp.getAlgorithm());

	        String secret = "samplekey";
	        byte[] keyEncoded = secret.getBytes();
	        // The key length determines the length of the generated key and the
	        // computational expense of generating it.
	           keyGenerator.init(512);

	        Key secretKey = new SecretKeySpec(keyEncoded, "AES");

	        // The current time
	    Date now=DateUtils.round(SntpClient.getDate(),Calendar.MINUTE);   
	    // Adding one minute to an already rounded time keeps it on a minute boundary, so later is
	    // the next minute.
	    Date later=DateUtils.round(new Date(now.getTime() + 60 * 1000),Calendar.MINUTE);
	    System.out.println("Secret Key : "+secretKey.getEncoded());
	        System.out.println("Now: " + now.toString());
	        System.out.println("Later: " + later.toString());
	        
	            System.out.format("Current password: %06d\n",
	            	totp.generateOneTimePassword(secretKey, now));

	            // Print a password in the future as well
	            System.out.format("Future password:  %06d\n",
	            		totp.generateOneTimePassword(secretKey, later));
	        }
	 public static String generateOtp(String secret) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
			TimeBasedOneTimePasswordGenerator totp = new TimeBasedOneTimePasswordGenerator();
			KeyGenerator keyGenerator = KeyGenerator.getInstance(totp.getAlgorithm());
			byte[] keyEncoded = secret.getBytes();

			keyGenerator.init(512);
			// Key bytes are secret in the platform default charset, so reproducing a code needs
			// the same string and charset.
			Key secretKey = new SecretKeySpec(keyEncoded, "AES");
			// Rounding to the nearest minute, e.g. 10:14:40 to 10:15:00, gives every call within
			// that rounded minute the same code.
			Date now = DateUtils.round(SntpClient.getDate(), Calendar.MINUTE);
			// Despite its name, later is one minute before now, e.g. 10:14:00 in the example
			// above, and the code is computed for it.
			Date later = DateUtils.round(new Date(now.getTime() -  60 * 1000), Calendar.MINUTE);
			System.out.println("Secret Key : " + secretKey.getEncoded());
			System.out.println("Now: " + now.toString());
			// The generator returns a number, so leading zeros are lost; the loop restores them,
			// e.g. 4821 becomes 004821.
			String otp = String.valueOf(totp.generateOneTimePassword(secretKey, later));
			
			// Pad with leading zeros to six digits
			while(otp.length() < 6) {
				otp = "0" + otp;
				
			}
			
			return otp;
		}
}
