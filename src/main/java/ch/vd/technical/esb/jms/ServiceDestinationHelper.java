/*
 * Maps service destination names to and from a form carrying an INTERNAL. marker.
 */
package ch.vd.technical.esb.jms;

class ServiceDestinationHelper {
    public static String resolveServiceDestination(String serviceDestination) {
        // Only the first INTERNAL. is removed, wherever it sits: A.INTERNAL.B becomes A.B, and a
        // name without it is returned unchanged.
        final int internalPrefixIndex = serviceDestination.indexOf("INTERNAL.");
        String resolvedServiceDestination = serviceDestination;
        if (internalPrefixIndex > -1) {
            resolvedServiceDestination = serviceDestination.substring(0, internalPrefixIndex) + serviceDestination.substring(internalPrefixIndex + "INTERNAL.".length());
        }
        return resolvedServiceDestination;
    }

    public static String computeServiceDestination(String serviceDestination, boolean isInternal) {
        if (isInternal) {
            serviceDestination = computeServiceDestinationByPrefix(serviceDestination, "INTERNAL.");
        }
        return serviceDestination;
    }

    private static String computeServiceDestinationByPrefix(String serviceDestination, String prefix) {
        // Each comma-separated entry gets the prefix: Q1,Q2 becomes INTERNAL.Q1,INTERNAL.Q2. split
        // drops trailing empty entries, so Q1, yields INTERNAL.Q1.
        String[] destinations = serviceDestination.split(",");
        serviceDestination = "";
        for (String destination : destinations) {
            // The comma goes only between entries, never before the first.
            if (serviceDestination.length() > 0) {
                serviceDestination += ",";
            }
            serviceDestination += prefix + destination;
        }
        return serviceDestination;
    }
}
