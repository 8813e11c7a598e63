/*
 * Runnable callback base that holds a result string and code; isResponseOK accepts only codes 200
 * to 299 and rejects the no-connection marker.
 */
package sytabex.breathometerapp.api;

public abstract class ApiResponseBlock implements Runnable {
    public static final int CODE_NO_CONNECTION = 1;
    public String resultString = null;
    public int resultCode = 0;

    public boolean isResponseOK() {
        if (resultCode != CODE_NO_CONNECTION) {
            // Integer division truncates before floor runs, so 204 gives 2 and floor changes
            // nothing.
            int response = (int) Math.floor(this.resultCode / 100);
            switch (response) {
                case 2:
                    return true;

                default:
                    return false;
            }
        }
        return false;
    }

    @Override
    public abstract void run();
}
