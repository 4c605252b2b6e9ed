/*
 * Holds one user's login details per protocol: ids, passwords, enabled and logged-in flags in
 * parallel arrays indexed by the protocol constants, plus a nickname and email. toBytes and the
 * byte-array constructor share one layout. Each of five slots is an enabled byte, an id length
 * byte and the id bytes, then a password length byte and the password bytes. A nickname and an
 * email follow, each as a length byte and bytes. The static helpers take apart full ids of the
 * form user@[service.]im.chatlink.example, in which '%' stands for an '@' inside the user part.
 */
package app.galratra;

import app.protocol.ByteCodec;
import res.Resources;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class Account {
  public static final int JUSTYAK = 0;
  public static final int ICQ     = 1;
  public static final int YAHOO   = 2;
  public static final int MSN     = 3;

  /**
   * Each array has five slots; the four protocol constants index the first four.
   */
  String    ids[]; //indexed by protocol
  String    passwords[]; //indexed by protocol
  String    nickName;
  String    email;
  boolean   enabled[];
  /**
   * Session state only: neither toBytes nor the copy constructor carries it, so copied and
   * restored accounts start logged out everywhere.
   */
  boolean   loggedIn[];
  
  
  public Account () {
	  ids = new String[5];
	  passwords = new String[5];
	  enabled = new boolean[5];
	  loggedIn = new boolean[5];
	  // Only the JUSTYAK slot starts enabled; every other slot starts disabled.
	  enabled[JUSTYAK] = true;
  }
  
  public Account(Account account) {
	  this();
    for (int i = 0; i < 5; i++) {
      if (account.ids[i] != null)       ids[i] = new String(account.ids[i]);
      if (account.passwords[i] != null) passwords[i] = new String(account.passwords[i]);
      enabled[i] = account.enabled[i];
    }          
    nickName = account.nickName;
    email = account.email;       
  }
  
  
  /**
   * Each string is read as a single length byte followed by that many bytes, so no string exceeds
   * 255 bytes and the 256-byte buffer always fits it.
   */
  public Account(byte[] b) throws Exception {
	  this();

    
    ByteArrayInputStream stream = new ByteArrayInputStream(b);

    byte[] buffer = new byte[256];    
    
    //read the id and passwords
    for (int i = 0; i < 5; i++) {
      //read the enabled flag
      int n = stream.read(); 
      enabled[i] = n == 1; 
    
      //read the length of id
      n = stream.read(); 
      // A zero length marks an empty slot, which is forced disabled whatever flag byte came
      // before; at end of stream read() returns -1, which also lands here.
      if (n <= 0) {
        ids[i] = null;
        passwords[i] = null;
        enabled[i] = false;
      }
      else {
        //read the id
        stream.read(buffer, 0, n);  
        // The n raw bytes are decoded as UTF-8.
        ids[i] = ByteCodec.readStringWithEncoding(buffer, 0, n, "UTF-8");

        //read the length of password        
        n = stream.read(); 
        
        //read the password        
        stream.read(buffer, 0, n);  
        passwords[i] = ByteCodec.readStringWithEncoding(buffer, 0, n, "UTF-8");
      }
    }
    
    //read the length of the nick name    
    int n = stream.read(); 
    if (n <= 0) nickName = null;
    else
    {
      //read the nick name
      stream.read(buffer, 0, n);  
      nickName = ByteCodec.readStringWithEncoding(buffer, 0, n, "UTF-8");
    }
    
    //read the length of the email    
    n = stream.read(); 
    if (n <= 0) email = null;
    else
    {
      //read the email
      stream.read(buffer, 0, n);  
      email = ByteCodec.readStringWithEncoding(buffer, 0, n, "UTF-8");
    }
    
    stream.close();
  }

  /**
   * Returns null when the JUSTYAK id or password is missing, or when writing throws (the exception
   * is only printed); otherwise the bytes the byte-array constructor reads back.
   */
  public byte[] toBytes() {
    if (ids[JUSTYAK] == null || passwords[JUSTYAK] == null) return null;
    
    byte [] b = null;
    // One scratch buffer is reused for every string; each write copies only the byte count that
    // writeStringWithEncoding returns.
    byte buffer[] = new byte[300];
    
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      //write the id and passwords
      for (int i = 0; i < 5; i++) {
        //if id or password is null, no save
        if (ids[i] == null || passwords[i] == null) {
          // A slot missing its id or its password is written as flag 0 and length 0, which the
          // reader treats as empty, so an id without a password is dropped.
          out.write(0); 
          out.write(0); 
        }
        else {
          //write the enabled flag
          if (enabled[i]) out.write(1); else out.write(0);
        
          //write id
          out.write(buffer, 0, ByteCodec.writeStringWithEncoding(ids[i], buffer, 0, "UTF-8")); 

          //write password
          out.write(buffer, 0, ByteCodec.writeStringWithEncoding(passwords[i], buffer, 0, "UTF-8")); 
        }
      }
      
      //write the nickname
      if (nickName != null) out.write(buffer, 0, ByteCodec.writeStringWithEncoding(nickName, buffer, 0, "UTF-8")); 
      else out.write(0);
      
      //write the email
      if (email != null) out.write(buffer, 0, ByteCodec.writeStringWithEncoding(email, buffer, 0, "UTF-8")); 
      else out.write(0);
        
      b = out.toByteArray();
      out.close();
    } catch(Exception e)
    {
      e.printStackTrace();
    }    

    return b;    
  }


  /**
   * Returns true only when the flag changes: setting ICQ to true twice gives true, then false. Any
   * unrecognised protocol name updates the JUSTYAK slot.
   */
  public boolean setLoggedIn(String protocol, boolean isLoggedIn) {
	int index = protocolIndex(protocol);
	
    if (loggedIn[index] != isLoggedIn) {
      loggedIn[index] = isLoggedIn;
      return true;
    }
    else return false;        
  }
  
  /**
   * Equal when both accounts have a JUSTYAK id and the two ids match ignoring case; an account
   * with no JUSTYAK id equals no account, itself included.
   */
  public boolean equals(Object obj)
  {
    if (obj instanceof Account)
    {
      Account account = (Account) obj;
      
      if (this.ids[JUSTYAK] != null && account.ids[JUSTYAK] != null && 
          this.ids[JUSTYAK].toLowerCase().compareTo(account.ids[JUSTYAK].toLowerCase()) == 0) return true;
    }      
    
    return false;
  }
  
  /**
   * The password line appears only when isViewPass is true; the name and email lines appear only
   * when set.
   */
  public String describe(boolean isViewPass) {
    StringBuffer description = new StringBuffer();
    
    if (nickName != null) description.append("My Name: " + nickName);
    description.append("\nID: " + ids[JUSTYAK]);
    if (isViewPass) description.append("\nPassword: " + passwords[JUSTYAK]);
    if (email != null) description.append("\nEmail: " + email);
    
    return description.toString();
  }      

  /**
   * Matches ICQ, Yahoo and MSN ignoring case; any other name, "ChatLink" included, maps to
   * JUSTYAK. The argument must not be null.
   */
  public static int protocolIndex(String protocol) {
    protocol = protocol.toUpperCase();
    
         if (protocol.compareTo("ICQ".toUpperCase()) == 0)      return ICQ;
    else if (protocol.compareTo("Yahoo".toUpperCase()) == 0)    return YAHOO;
    else if (protocol.compareTo("MSN".toUpperCase()) == 0)      return MSN;
    else                                                        return JUSTYAK;
  }
  
  public static String userPart(String fullId)
  {
    if (fullId != null)
    {
      int index = fullId.lastIndexOf('@');
    
      if (index > 0)
      {
        return fullId.substring(0, index).replace('%', '@');
      }
    }
       
    return null;
  }

  public static String serviceName(String fullId)
  {
    if (fullId != null)
    {
      int index = fullId.lastIndexOf('@');
      // The domain is searched only from the last '@' onward.
      int domainIndex = fullId.indexOf("im.chatlink.example", index);
    
      if (index > 0 && domainIndex > index)
      {
        //the id belongs directly to the home server
        if (domainIndex == index + 1) return "ChatLink";
        else
		{
          return fullId.substring(index + 1, domainIndex - 1);
        }
      }
    }
       
    return null;
  }
  
  public static String protocolLabel(String fullId)
  {
    String name = serviceName(fullId);
    
    if (name != null)
    {
      return Resources.protocolNames[protocolIndex(name)];
    }
    
    return null;
  }
}
