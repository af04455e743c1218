/*
 * Declares an empty package-private type that the Everdrive listeners keep as their parent.
 */
package platform;

class EverdriveGGMenuActions {
}
