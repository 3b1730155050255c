/*
 * Stand-in for the phone's address book (JSR-75 PIM), which MicroEmulator does not have.
 * Only the members the browser calls, with the API's values.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int ADDR = 100;
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;

    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;

    int ADDR_STREET = 2;
    int ADDR_LOCALITY = 3;
    int ADDR_POSTALCODE = 5;
    int ADDR_COUNTRY = 6;

    int ATTR_HOME = 8;
    int ATTR_PREFERRED = 128;
}
