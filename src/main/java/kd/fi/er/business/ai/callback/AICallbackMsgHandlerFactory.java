/*
 * Maps a callback message type string to a new handler instance on every call, and falls back to a
 * blank-result handler for any unrecognised type.
 */
package kd.fi.er.business.ai.callback;

public class AICallbackMsgHandlerFactory {

    public static AICallbackMsgHandler getHandler(String type){
        // A null type throws NullPointerException when the switch runs, so callers must always
        // pass a non-null type.
        switch (type){
            case "error":
                return new ErrorDataHandler();
            case "chat":
                return new ChatDataHandler();
            case "waiting":
                return new WaitingDataHandler();
            case "waitingDone":
                return new WaitingDoneDataHandler();
            case "streamDone":
                return new StreamDoneDataHandler();
            case "multiMsg":
                return new MultiMsgDataHandler();
            //agent流程执行结束之后抛出的事件
            case "endOutput":
                return new EndOutPutDataHandler();
            default:
            	return new ReturnBlankDataHandler();
        }
    }
}
