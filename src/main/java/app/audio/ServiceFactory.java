package app.audio;

import com.example.willy_mobile.MainActivity;

public final class ServiceFactory implements i3.a_2 {
    public final int which;
    public final MainActivity activity;

    public ServiceFactory(MainActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final Object a() {
        int i = this.which;
        if (i != 0) {
            if (i != 1) {
                if (i == 2) {
                    boolean flag = MainActivity.flag;
                    Object companion = FileUriResolver.Companion;
                    MainActivity activity = this.activity;
                    ActivityCallbacks callbacks = new ActivityCallbacks(activity, 0);
                    return new FileUriResolver(activity, callbacks);
                } else {
                    boolean flag = MainActivity.flag;
                    MainActivity activity2 = this.activity;
                    ActivityFrameHandler handler = new ActivityFrameHandler(activity2, 0);
                    return new SoundSceneState(activity2, handler);
                }
            } else {
                boolean flag = MainActivity.flag;
                Object instance = PhoneActions.Companion;
                K.a_2 store = new K.a_2(4);
                MainActivity activity3 = this.activity;
                return new PhoneActions(activity3, store);
            }
        } else {
            boolean flag = MainActivity.flag;
            MainActivity activity4 = this.activity;
            ActivityFrameHandler handler2 = new ActivityFrameHandler(activity4, 1);
            return new AudioRouter(activity4, handler2);
        }
    }
}
