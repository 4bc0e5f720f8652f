/*
 * Reports the loader target this build runs on as a fixed string, always "neoforge".
 */
package architectury_inject_DLCManagerArchitectury1211_common_a2bf1e5cc7f94da4ab1315bfc91c4d70_d6c09e403c83a4da5cc5c874e2040602ea8e179c4a62ad2d9146fe6066948d01common370devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
