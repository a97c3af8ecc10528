// Stand-in for Fabric API's AttachmentSyncPredicate: which clients receive an attachment.
package net.fabricmc.fabric.api.attachment.v1;

public enum AttachmentSyncPredicate {
    ALL, TARGET_ONLY;

    public static AttachmentSyncPredicate all() {
        return ALL;
    }
}
