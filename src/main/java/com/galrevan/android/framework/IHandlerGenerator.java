package com.galrevan.android.framework;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Found by Commander through reflection; builds the handlers of one config group, each with its
 * identify already set. options is null for "request".
 */
public interface IHandlerGenerator {
    ArrayList<IFMHandler> generator(HashMap<String, String> options);
}
