/*
 * Holds one contact's display name, address and presence status, and turns them into text for an
 * information alert. When the constructor gets no name, it builds one from the user part and
 * network label that Account derives from the address. equals compares addresses ignoring case.
 * toString joins a name line, the describe text and the status word taken from statusNames.
 */
package app.galratra;

public class Galratra 
{ 
  // True calling name of this galratra
  public String name;
  // Galratra identifier
  public String id;
  /**
   * Used as an index into statusNames, so it must stay in 0..3 (the constants below) or toString
   * throws ArrayIndexOutOfBoundsException.
   */
  public int status;
  public String statusText;
  /**
   * GalratraList.addToList sets this once, to the list size at the moment the contact is added.
   */
  public int index;
  public static String[] statusNames = 
  {
    "Offline", "Online", "Busy", "Unknown"
  };
  public static final int OFFLINE = 0;
  public static final int ONLINE = 1;
  public static final int BUSY = 2;
  public static final int UNKNOWN = 3;
  
  public Galratra(String name, String id, int status)
  {
    this.id = id;
    
    if (name == null || name.length() == 0)
    {
      // The default name is the user part, a dash, then the network label if there is one. For
      // example, user part "bob" with label "X" gives "bob-X", and with no label it gives "bob-".
      StringBuffer defaultName = new StringBuffer();
      
      defaultName.append(Account.userPart(this.id));
      defaultName.append("-");

      // The name field holds the label only for a moment and is overwritten with the finished
      // default name below.
      this.name = Account.protocolLabel(this.id);
      
      if (this.name != null)
        defaultName.append(this.name); 
      
      this.name = defaultName.toString();
    }
    else
      this.name = name;
    
    this.status = status;
  }
  
  /**
   * Matches only another Galratra whose id equals this one ignoring case. Both ids must be
   * non-null for the comparison to run.
   */
  public boolean equals(Object obj)
  {
    if (obj instanceof Galratra)
    {
      Galratra other = (Galratra)obj;
      String otherId = other.id;
      
      // Compare addresses; contacts that share a nickname stay apart.
      if ((id.toLowerCase()).compareTo(otherId.toLowerCase()) == 0)
        return true;
    }
    
    return false;
  }

  /**
   * Returns "<label> user:\n<userPart>", or "user:\n<userPart>" when the network has no label.
   */
  public String describe()
  {
    StringBuffer buf = new StringBuffer();      
    String userPart = Account.userPart(id);

    // An empty result makes toString leave out the description line. An unknown network has no
    // label.
    if (userPart != null)
    {
      String label = Account.protocolLabel(id);
      if (label != null)
        buf.append(label + " ");
      buf.append("user:\n");
      buf.append(userPart);
    }

    return buf.toString();
  }
  
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    
    if (name != null && name.length() > 0)
      buf.append("Galratra: "+name+"\n");      

    String descrip = describe();
    if (descrip.length() > 0)
      {
    	  buf.append(descrip);
    	  buf.append("\n");
      }
    // The status word is always the last line, even when there is no name or description.
    buf.append(statusNames[status]);
    return buf.toString();
  }
  
}
