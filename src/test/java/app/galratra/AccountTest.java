/*
 * Checks that an Account survives toBytes and the byte constructor, and how a full id splits into
 * a user part and a service name.
 */
package app.galratra;

import org.junit.Test;

import static org.junit.Assert.*;

public class AccountTest
{
  @Test
  public void storedProfileReadsBackWithItsLinks() throws Exception
  {
    Account account = new Account();
    // With no home id, toBytes returns null, so the round trip below needs ids[JUSTYAK] set.
    assertNull("no home id, nothing to store", account.toBytes());
    account.ids[Account.JUSTYAK] = "1001";
    account.passwords[Account.JUSTYAK] = "secret1";
    account.ids[Account.MSN] = "me@hotmail.com";
    account.passwords[Account.MSN] = "msnpass";
    account.enabled[Account.MSN] = true;
    account.nickName = "amy";

    Account read = new Account(account.toBytes());
    assertEquals("1001", read.ids[Account.JUSTYAK]);
    assertEquals("secret1", read.passwords[Account.JUSTYAK]);
    assertEquals("me@hotmail.com", read.ids[Account.MSN]);
    assertTrue(read.enabled[Account.MSN]);
    // Unset slots and fields read back as null, not as empty strings.
    assertNull(read.ids[Account.ICQ]);
    assertEquals("amy", read.nickName);
    assertNull(read.email);
  }

  @Test
  public void fullIdsNameTheirUserAndService()
  {
    // The % that MessageForm.buildUserId puts in turns back into @, and the service comes from the
    // subdomain. A bare im.chatlink.example domain names ChatLink.
    assertEquals("me@hotmail.com", Account.userPart("me%hotmail.com@msn.im.chatlink.example"));
    assertEquals("msn", Account.serviceName("me%hotmail.com@msn.im.chatlink.example"));
    assertEquals("ChatLink", Account.serviceName("1001@im.chatlink.example"));
    assertNull(Account.serviceName("someone@elsewhere.example"));
    assertEquals(Account.YAHOO, Account.protocolIndex("yahoo"));
  }
}
