/*
 * Supplies the manager columns that show properties of the platform connection mixin: status, user
 * name, password, secure flag and port. Each column is labeled from the platform connection
 * lexicon. Every column reads through the mixin of type BPlatformConnection, and nested property
 * paths reach into its credentials.
 */
package com.tridium.provisioningNiagara.ui;

import com.tridium.provisioningNiagara.BPlatformConnection;

import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BMixinMgrAgent;
import javax.baja.workbench.mgr.MgrColumn;

public class BPlatformConnectionMgrColumns extends BMixinMgrAgent
{

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// MgrColumns
////////////////////////////////////////////////////////////////

  public MgrColumn[] getColumns() { return cols; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BPlatformConnectionMgrColumns.class);

  /**
   * Labels are looked up once, when the class initializes, from the lexicon tied to
   * BPlatformConnection.
   */
  private static Lexicon lex = Lexicon.make(BPlatformConnection.class);
  private static String lexUser = lex.getText("platformConnection.username");    
  private static String lexPassword = lex.getText("platformConnection.password");    
  private static String lexPort = lex.getText("platformConnection.port");    
  private static String lexStatus = lex.getText("platformConnection.status");    
  private static String lexSecure = lex.getText("platformConnection.secure");    

  /**
   * Status passes 4 as the last argument, where every other column passes 3.
   */
  private MgrColumn statusCol = 
  	new MgrColumn.MixinProp(BPlatformConnection.TYPE, lexStatus, new Property[]{ 
  		BPlatformConnection.status }, 4);
  /**
   * The two-property path reads the username inside the credentials property; the password column
   * below follows the same path pattern.
   */
  private MgrColumn userCol = 
  	new MgrColumn.MixinProp(BPlatformConnection.TYPE, lexUser, new Property[]{ 
  		BPlatformConnection.credentials, BUsernameAndPassword.username }, 3);
  private MgrColumn passCol = 
  	new MgrColumn.MixinProp(BPlatformConnection.TYPE, lexPassword, new Property[]{ 
  		BPlatformConnection.credentials, BUsernameAndPassword.password }, 3);
  private MgrColumn portCol = new MgrColumn.MixinProp(BPlatformConnection.TYPE, lexPort, new Property[]{ 
		BPlatformConnection.port }, 3);
  private MgrColumn secureCol = 
  	new MgrColumn.MixinProp(BPlatformConnection.TYPE, lexSecure, new Property[]{ 
  		BPlatformConnection.secure }, 3);
  
  /**
   * Array order sets the column order, so secure appears before port even though port is declared
   * first.
   */
  private MgrColumn[] cols = new MgrColumn[]{
  	statusCol,
    userCol,
    passCol,
    secureCol,
    portCol,
  };

}
