package unnamed;

import com.calsavan.spin.api.common.Log;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

/**
 *  Implements the core peer behavior.
 */
public abstract class BasePeer {
  
  // Primary Properties
  protected String      peerId;
  protected X509Certificate certificate;
  protected Location    endpoint;
  protected Location    location;
  protected int         flags              = 0;
  protected String      accountId;
  protected String      email;
  protected Date        creationDate;
  protected String      label              = "";
  protected Hashtable   properties         = new Hashtable();
  protected ArrayList   services           = new ArrayList();
  protected int         bandwidth          = -1;


  /**
   * Gets peer identity.
   */
  public String getPeerId() {
    return this.peerId;
  }
  
  
  /**
   * Gets certificate.
   */
  public X509Certificate getCertificate() {
    return this.certificate;
  }
  
  
  /**
   * Gets peer creation date.
   */
  public Date getCreationDate() {
    return this.creationDate;
  }

  
  /**
   *   Retrieves the account instance associated with this peer.
   */
  public Person getAccount() {
    return PersonManager.getInstance().getPerson(this.accountId);
  }
  
  
  /**
   * Sets the account id.
   * 
   * @param accountId
   */
  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }

  
  /**
   *   Obtains a simple representation of the IP address and port used by the
   *   associated peer.
   *   
   * @return - NULL if there is no endpoint.
   */
  public Location getEndpoint() {
    return this.endpoint;
  }
  
  
  /**
   *   Obtains the IP address and port used to communicate with this peer.
   *   
   * @return - NULL if there is no location.
   */
  public Location getLocation() {
    return this.location;
  }
  
  
  /**
   *   Obtains the IP address or hostname of this peer.
   *   
   * @return - "0.0.0.0" if there is no endpoint.
   */
  public String getHost() {
    if (this.endpoint != null) {
      return this.endpoint.getHostAddress();
    }
    
    return "0.0.0.0";
  }
  
  
  /**
   *   Obtains the IP address or hostname of this peer's location.
   *   
   * @return - NULL if there is no location.
   */
  public String getLocationHost() {
    if (this.location != null) {
      return this.location.getHostAddress();
    }
    
    return null;
  }

  
  /**
   *   Returns the peer's account, if found.
   */
  public Person findAccount() {
    return PersonManager.getInstance().getPerson(this.accountId);
  }
  
  
  /**
   *   Conveniently matches the given account id to this peer object.
   *   Returns true only if the peer has a personId that matches.
   * 
   * @param accountId
   */
  public boolean matchesAccountId(String accountId) {
    return (this.accountId.equalsIgnoreCase(accountId));
  }
  

  /**
   *   Conveniently matches the given account to this peer object.
   *   Returns true only if the peer has a personId that matches.
   * 
   * @param person
   */
  public boolean matchesAccount(Person person) {
    return matchesAccountId(person.getPersonId());
  }
  

  /**
   *   Returns a short descriptive text representation of the peer.
   */
  public String describe() {
    StringBuffer sb = new StringBuffer();
    sb.append(this.peerId).append("-").append(this.endpoint);
    return sb.toString();
  }


  /**
   * Returns the endpoint port, or 0 if there is no endpoint.
   */
  public int getEndpointPort() {
    if (this.endpoint != null) {
      return this.endpoint.getPort();
    }
    
    return 0;
  }
  
  /**
   * Returns the peer label.
   */
  public String getLabel() {
		return this.label;
  }

  /**
   * Returns the location port, or 0 if there is no location.
   */
  public int getLocationPort() {
    if (this.location != null) {
      return this.location.getPort();
    }
    
    return 0;
  }
  
  /**
   *   Convenience method that indicates whether or not there is a 
   *   routable/valid location to communicate with this peer.
   */
  public boolean hasRoutableLocation() {
    if ((this.location != null) 
        && !NetworkUtil.isLoopback(this.location.getAddress()))
    {
      return true;
    }
    return false;
  }

  
  /**
   *   Convenience method that indicates whether or not there is a 
   *   valid endpoint to communicate with this peer.
   */
  public boolean hasEndpoint() {
    if ((this.endpoint != null) 
        && !this.endpoint.getHostAddress().equalsIgnoreCase("0.0.0.0"))
    {
      return true;
    }
    return false;
  }
  
  
  /**
   *   Returns the RSA public key.
   */
  public RSAPublicKey getPublicKey() {
    return (RSAPublicKey) this.certificate.getPublicKey();
  }
  
  
  /**
   *   Returns the certificate's serial number.
   */
  public String getSerialNumber() {
    return this.certificate.getSerialNumber().toString(16);
  }
  
  
  /**
   *   Returns the peer's flags.
   */
  public int getFlags() {
    return this.flags;
  }
  
  
  /**
   *   Sets peer state flags.
   * 
   * @param flags 
   */
  public void setFlags(int flags) {
    this.flags = flags;
  }
  
  
  /**
   * Returns the peer bandwidth.
   */
  public int getBandwidth() {
    return this.bandwidth;
  }
  
  
  // -- ABSTRACT METHODS BEGIN -- //
  
  // Binds a session to this peer.
   protected abstract void bindSession(Peer netSession);
   
   // Initializes the peer.
   protected abstract void initialize();
   
   // Releases the peer.
   protected abstract void release();
   
   
  // -- ABSTRACT METHODS END -- //
  
  
  /**
   *   Parses the peer properties out of the certificate subject.
   * @param addAccount
   */
  protected void parseCertificate(boolean addAccount) {
    String[] values = this.certificate.getSubjectX500Principal().toString().split(",");
    String commonName = "";
    String port = "";
    for(int i=0; i < values.length; i++) {
      values[i] = values[i].trim();
      if(values[i].startsWith("EMAILADDRESS=") 
          || values[i].startsWith("E=") 
          || values[i].startsWith("e=")) 
      {
        this.email = values[i].substring(values[i].indexOf('=') + 1);
      }
      if(values[i].startsWith("CN=") || values[i].startsWith("cn=")) {
        commonName = values[i].substring(values[i].indexOf('=') + 1);
      }
      
      // Parse out the OU property values
      if(values[i].startsWith("OU=") || values[i].startsWith("ou=")) {
        // Determine property values 
        String[] spinValues = values[i].substring(values[i].indexOf('=') + 1).split(";");
        for(int j=0; j < spinValues.length; j++) {
          if(spinValues[j].startsWith("SPIN:"))
          {
            String[] properties = spinValues[j].substring(spinValues[j].indexOf(':') + 1).split("&");
            // parse property values
            for(int k=0; k < properties.length; k++) {
              if(properties[k].startsWith("PEERID[")) {
                this.peerId = properties[k].substring(properties[k].indexOf('[') + 1, properties[k].indexOf(']'));
              }
              if(properties[k].startsWith("PORT[")) {
                port = properties[k].substring(properties[k].indexOf('[') + 1, properties[k].indexOf(']'));
              }
              if(properties[k].startsWith("ILOCATION[")) {
                String[] parts = properties[k].substring(properties[k].indexOf('[') + 1, properties[k].indexOf(']')).split("%");
                this.location = new Location(parts[0], Integer.parseInt(parts[1]));
              }
              if(properties[k].startsWith("ACCOUNTID[")) {
                this.accountId = properties[k].substring(properties[k].indexOf('[') + 1, properties[k].indexOf(']'));
              }
              if(properties[k].startsWith("SERVICES[")) {
                String serviceString = properties[k].substring(properties[k].indexOf('[') + 1, properties[k].indexOf(']'));
                if ((serviceString != null) && (serviceString.length() > 0)) {
                  String[] servicesArray = serviceString.split("\\|");
                  this.services = new ArrayList(Arrays.asList(servicesArray));
                }
              }
              if(properties[k].startsWith("BANDWIDTH[")) {
                this.bandwidth = Integer.parseInt(properties[k].substring(properties[k].indexOf('[') + 1, properties[k].indexOf(']')));
              }
              if(properties[k].startsWith("PEERLABEL[")) {
                this.label = properties[k].substring(properties[k].indexOf('[') + 1, properties[k].indexOf(']'));
              }
            }
          }
        }
      }
    }
    
    // Collect peer information from certificate - if this AccountID is not the same as local
    if(!this.accountId.equalsIgnoreCase(Session.getInstance().getPersonId())) {
      this.endpoint = new Location(commonName, Integer.parseInt(port));
      Log.dev("Peer:parseCertificate", "Peer: " + this.peerId + " @ " + this.endpoint);
      
      if (addAccount) {
        // Add the account associated with this peer
        Person person = new Person(this.accountId, this.email);
        Log.dev("Peer", "PERSON: " + this.email + ":" + this.accountId + " PEER: " + commonName + ":" + this.peerId);
        PersonManager.getInstance().addPerson(person);
      } else {
        Log.dev("Peer:parseCertificate", "Skipping create person for: " + this.email);
      }
    } else {
      try {
        Log.dev("PeerDataInterface:parseCertificate", " Found remote peer " + this.peerId + " with local AccountID - REMOVING IT!");
        PeerDataInterface.removePeerById(this.peerId);
      } catch(Exception pde) {
        Log.err("PeerDataInterface:parseCertificate", pde);
      }
    }
  }
}
