/*
 * Holds optional member attributes built through a Builder and exposes them as codes and strings
 * for member events. Sex and generation map to fixed ints, unset fields fall back to a different
 * default per field, and callers get the account id as a hash from Hashing.sha256Hex.
 */
package net.brinenor.tracking.android;

import android.text.TextUtils;

public class Member {
    public static class Builder {
        private Member.Sex sex;
        private Member.Generation generation;
        private int birthTime;
        private String occupation;
        private String residence;
        private String accountId;

        /**
         * birthTime starts at Integer.MIN_VALUE, the same sentinel QueryBuilder.addInt skips.
         */
        public Builder() {
            this.sex = null;
            this.generation = null;
            this.birthTime = Integer.MIN_VALUE;
        }

        public Builder sex(Member.Sex sex) {
            this.sex = sex;

            return this;
        }

        public Builder generation(Member.Generation generation) {
            this.generation = generation;

            return this;
        }

        /**
         * A value of zero or below is ignored and the earlier value stays, e.g. birthTime(0) keeps
         * the sentinel.
         */
        public Builder birthTime(int birthTime) {
            if (birthTime > 0) {
                this.birthTime = birthTime;
            }

            return this;
        }

        public Builder occupation(String occupation) {
            this.occupation = occupation;

            return this;
        }

        public Builder residence(String residence) {
            this.residence = residence;

            return this;
        }

        public Builder accountId(String accountId) {
            this.accountId = accountId;

            return this;
        }
        
        public Member build() {
            return new Member(this);
        }        
    }

    /**
     * Male maps to 1 and Female to 2; getSexCode uses 0 when no sex was set.
     */
    public enum Sex {
        Male(1),
        Female(2);

        private int value;
        Sex(int value) { this.value = value; }
        private int getValue() {
            return value;
        }
    }

    /**
     * Each constant maps to the decade it names, from Tenth at 10 up to SeventiesOver at 70.
     */
    public enum Generation {
        Tenth(10),
        Twenties(20),
        Thirties(30),
        Forties(40),
        Fifties(50),
        Sixties(60),
        SeventiesOver(70);

        private int value;
        Generation(int value) { this.value = value; }
        private int getValue() {
            return value;
        }
    }

    private Sex sex;
    private Generation generation;
    private int birthTime;
    private String occupation;
    private String residence;
    private String accountId;

    private Member(Member.Builder builder) {
        this.sex = builder.sex;
        this.generation = builder.generation;
        this.birthTime = builder.birthTime;
        this.occupation = builder.occupation;
        this.residence = builder.residence;
        this.accountId = builder.accountId;
    }

    /**
     * Returns 0 for an unset sex, a value neither constant uses.
     */
    final int getSexCode() {
        if (this.sex != null) {
            return this.sex.getValue();
        } else {
            return 0;
        }
    }

    /**
     * Returns Integer.MIN_VALUE for an unset generation, unlike the 0 from getSexCode, so a value
     * passed to addInt is skipped rather than sent as zero.
     */
    final int getGenerationCode() {
        if (this.generation != null) {
            return this.generation.getValue();
        } else {
            return Integer.MIN_VALUE;
        }
    }

    final int getBirthTime() {
        return this.birthTime;
    }

    final String getOccupation() {
        return this.occupation;
    }

    final String getResidence() {
        return this.residence;
    }

    /**
     * Passes the raw account id to Hashing.sha256Hex; hasAccountId tells whether one was set.
     */
    final String getHashedAccountId() {
        return Hashing.sha256Hex(this.accountId); 
    }

    /**
     * True only for a non-null, non-empty account id.
     */
    final boolean hasAccountId() {
        if (!TextUtils.isEmpty(this.accountId)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append("sex: ").append(this.sex != null ? this.sex.name() : "").append(", ");
        sb.append("generation: ").append(this.generation != null ? this.generation.name(): "").append(", ");
        sb.append("birthTime: ").append(this.birthTime).append(", ");
        sb.append("occupation: ").append(this.occupation).append(", ");
        sb.append("residence: ").append(this.residence).append(", ");
        sb.append("accountId: ").append(this.accountId);
        sb.append("}");

        return sb.toString();
    }
}
