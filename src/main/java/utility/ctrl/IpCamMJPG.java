/*
 * Declares an empty class in this package, with no members.
 */
package utility.ctrl;

public class IpCamMJPG {

}
