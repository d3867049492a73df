package net.brinenor.tracking.android;

final class RegisteredMemberEvent extends MemberEvent {
    /**
     * Type code for member registration, passed on to MemberEvent.
     */
    private static final int TYPE = 20;

    RegisteredMemberEvent(String appKey, String deviceId, String iosAdSha1, Member member) {
        super(RegisteredMemberEvent.TYPE, appKey, deviceId, iosAdSha1, member);
    }

    @Override
    public final String toString() {
        return "[Registered member] " + super.toString();
    }
}
