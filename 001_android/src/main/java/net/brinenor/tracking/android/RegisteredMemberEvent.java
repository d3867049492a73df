/*
 * Records a member registration event of type 20, with the member fields handled by MemberEvent
 * and a labelled toString for logs.
 */
package net.brinenor.tracking.android;

final class RegisteredMemberEvent extends MemberEvent {
    private static final int TYPE = 20;

    RegisteredMemberEvent(String configId, String appVersion, String referrer, Member member) {
        super(RegisteredMemberEvent.TYPE, configId, appVersion, referrer, member);
    }

    @Override
    public final String toString() {
        return "[Registered member] " + super.toString();
    }
}
