/*
 * Stand-in for Syntek's BreathoComLib and the Breathometer Original it talks to over the
 * audio jack (a device that cannot be had here). Plug-in and plug-out come from the
 * headset-plug broadcast; each request is answered through the listener, as the device
 * would answer it, from the values the device holds (Device below, which a test may set).
 */
package com.syntek.BreathoComLib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

public class BreathoComLib {

    public interface BreathoComLibListener {
        void sytabexDidConnect();
        void sytabexDidDisconnect();
        void sytabexIsLowBattery();
        void sytabexDidReceiveACK();
        void sytabexDidReceiveError(String error);
        void sytabexIsInitialized();
        void sytabexDidReceiveSensorVoltage(double value);
        void sytabexDidReceiveBatteryVoltage(double value);
        void sytabexDidReceiveLog();
        void sytabexDidWriteCalibrationPoint();
        void sytabexDidReceiveCalibrationPoint();
        void sytabexDidWriteSerialNumber();
        void sytabexDidReceiveSerialNumber();
    }

    /** What the plugged-in device holds. */
    public static class Device {
        public static int serialNumber = 20140521;
        public static int[] calibrationPoints = {50, 75, 100, 125};
        public static double batteryVoltage = 75;
        /** The sensor voltages the device gives, one per poll; the last one repeats. */
        public static double[] sensorVoltages = {200, 180, 150, 120, 100, 90};
    }

    private static final int LIB_VERSION = 3;
    private static final long POLL_INTERVAL_MS = 100;

    public int serialNumber;
    public int calibrationPoint1;
    public int calibrationPoint2;
    public int calibrationPoint3;
    public int calibrationPoint4;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BreathoComLibListener listener;
    private boolean plugged = false;
    private boolean polling = false;
    private int pollIndex;

    private final BroadcastReceiver plugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPlugChanged(intent);
        }
    };

    public BreathoComLib(Context context) {
        Intent sticky = context.registerReceiver(plugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        if (sticky != null) {
            onPlugChanged(sticky);
        }
    }

    private void onPlugChanged(Intent intent) {
        boolean nowPlugged = intent.getIntExtra("state", 0) == 1;
        if (nowPlugged == plugged) {
            return;
        }
        plugged = nowPlugged;
        if (plugged) {
            answer(new Runnable() {
                @Override
                public void run() {
                    listener.sytabexDidConnect();
                    listener.sytabexIsInitialized();
                }
            });
        } else {
            polling = false;
            answer(new Runnable() {
                @Override
                public void run() {
                    listener.sytabexDidDisconnect();
                }
            });
        }
    }

    private void answer(final Runnable reply) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    reply.run();
                }
            }
        });
    }

    /** The stand-in talks to no other package. */
    public void setPackageName(String packageName) {
    }

    public void setBreathoComLibListener(BreathoComLibListener listener) {
        this.listener = listener;
    }

    public int getLibVersion() {
        return LIB_VERSION;
    }

    /** The stand-in has no LED to flash: LED requests are only acknowledged. */
    public void setLED1FlashInterval(int ms) {
    }

    public void configureLED1(boolean on, boolean flashing) {
        if (!plugged) {
            return;
        }
        answer(new Runnable() {
            @Override
            public void run() {
                listener.sytabexDidReceiveACK();
            }
        });
    }

    /** The stand-in's sensor needs no heating: its voltages come from Device. */
    public void setSensor(boolean on) {
    }

    public void getCalibrationPoint() {
        if (!plugged) {
            return;
        }
        answer(new Runnable() {
            @Override
            public void run() {
                calibrationPoint1 = Device.calibrationPoints[0];
                calibrationPoint2 = Device.calibrationPoints[1];
                calibrationPoint3 = Device.calibrationPoints[2];
                calibrationPoint4 = Device.calibrationPoints[3];
                listener.sytabexDidReceiveCalibrationPoint();
            }
        });
    }

    public void getSerialNumber() {
        if (!plugged) {
            return;
        }
        answer(new Runnable() {
            @Override
            public void run() {
                serialNumber = Device.serialNumber;
                listener.sytabexDidReceiveSerialNumber();
            }
        });
    }

    public void getBatteryVoltage() {
        if (!plugged) {
            return;
        }
        answer(new Runnable() {
            @Override
            public void run() {
                listener.sytabexDidReceiveBatteryVoltage(Device.batteryVoltage);
            }
        });
    }

    public void startPolling() {
        if (!plugged || polling) {
            return;
        }
        polling = true;
        pollIndex = 0;
        handler.postDelayed(poll, POLL_INTERVAL_MS);
    }

    public void stopPolling() {
        polling = false;
        handler.removeCallbacks(poll);
    }

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!polling || !plugged || listener == null) {
                return;
            }
            double[] voltages = Device.sensorVoltages;
            listener.sytabexDidReceiveSensorVoltage(voltages[Math.min(pollIndex, voltages.length - 1)]);
            pollIndex++;
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };
}
