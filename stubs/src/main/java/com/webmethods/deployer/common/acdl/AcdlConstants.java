// Stand-in for the deployer's ACDL library, written for this project.
package com.webmethods.deployer.common.acdl;

/**
 * Namespaces and asset types used in ACDL descriptors.
 */
public final class AcdlConstants {

    private AcdlConstants() {
    }

    /**
     * Application namespaces of composites and dependencies.
     */
    public enum SAGApplicationNs {
        DES
    }

    /**
     * Asset types. The type is the folder prefix of an asset's archive entry.
     */
    public enum SAGAssetType {
        DES_EVENT_TYPE("eventtypes/", "des.eventtype"),
        DES_EVENT_TYPE_INFO("typeinfos/", "des.eventtypeinfo"),
        DES_ANNOTATION("annotations/", "des.annotationtype");

        private final String type;
        private final String implType;

        SAGAssetType(String type, String implType) {
            this.type = type;
            this.implType = implType;
        }

        /**
         * @return the prefix of archive entry and dependency names.
         */
        public String getType() {
            return type;
        }

        /**
         * @return the implementation type.
         */
        public String getImplType() {
            return implType;
        }
    }
}
