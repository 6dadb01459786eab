/*
 * Runs work on an Android AsyncTask while subclasses override only the methods ending in 2. The
 * constructor builds one private AsyncTask whose callbacks forward to doInBackground2,
 * onPreExecute2, onPostExecute2, onProgressUpdate2, onCancelledResult and onCancelled2. When a
 * catch flag is on, the matching call is wrapped in try/catch and any exception goes to that
 * stage's handler. The setter returns this, so a handler can be chained before execute.
 */
package taxi.shiraz.shared_module;

import android.os.AsyncTask;

public abstract class BackgroundTask<Params, Progress, Result> {

    public interface ExceptionHandler {
        void onError(Exception e);
    }

    private AsyncTask<Params, Progress, Result> task;
    /**
     * Each flag is false until set, and while false, exceptions from that stage propagate as plain
     * AsyncTask would let them.
     */
    private boolean catchPreExecute, catchBackground, catchPostExecute;
    private ExceptionHandler preErrorHandler, backgroundErrorHandler, postErrorHandler;

    public BackgroundTask() {
        task = new AsyncTask<Params, Progress, Result>() {
            @Override
            @SafeVarargs
            protected final Result doInBackground(Params... params) {
                // Starts as null, so if a caught background exception interrupts doInBackground2,
                // onPostExecute2 receives null as its result.
                Result r = null;
                if (catchBackground) {
                    try {
                        r = BackgroundTask.this.doInBackground2(params);
                    } catch (Exception e) {
                        // The handler must be non-null whenever catchBackground is true, since it
                        // is called from the catch block.
                        backgroundErrorHandler.onError(e);
                    }
                }
                else
                    r = BackgroundTask.this.doInBackground2(params);
                return r;
            }

            @Override
            protected void onPreExecute() {
                if (catchPreExecute)
                    try {
                        BackgroundTask.this.onPreExecute2();
                    } catch (Exception e) {
                        preErrorHandler.onError(e);
                    }
                else
                    BackgroundTask.this.onPreExecute2();
            }

            @Override
            protected void onPostExecute(Result result) {
                if (catchPostExecute)
                    try {
                        BackgroundTask.this.onPostExecute2(result);
                    } catch (Exception e) {
                        postErrorHandler.onError(e);
                    }
                else
                    BackgroundTask.this.onPostExecute2(result);
            }


            @Override
            @SafeVarargs
            protected final void onProgressUpdate(Progress... values) {
                BackgroundTask.this.onProgressUpdate2(values);
            }

            @Override
            protected void onCancelled(Result result) {
                BackgroundTask.this.onCancelledResult(result);
            }

            @Override
            protected void onCancelled() {
                BackgroundTask.this.onCancelled2();
            }
        };
    }

    protected abstract Result doInBackground2(Params... params);

    protected void onPreExecute2(){}

    protected void onPostExecute2(Result result) {}

    @SafeVarargs
    protected final void onProgressUpdate2(Progress... values) { }

    protected void onCancelled2(){}

    /**
     * AsyncTask calls only onCancelled(Result) on cancel here, so onCancelled2 runs through this
     * default; an override that skips super stops onCancelled2 from running.
     */
    protected void onCancelledResult(Result result){onCancelled2();}

    /*
    puts a try,catch block automatically around onPostExecute2,
    passing any exception thrown there to the given handler; preventing a repetitive code
    * */
    public BackgroundTask<Params, Progress, Result> setPostErrorHandler(ExceptionHandler postErrorHandler) {
        // The flag turns on before the handler is stored, so the handler must be non-null or an
        // exception from onPostExecute2 cannot be delivered.
        this.catchPostExecute = true;
        this.postErrorHandler = postErrorHandler;
        return this;
    }

    public void execute(Params... params) {
        // The single AsyncTask is created in the constructor, so each BackgroundTask can execute
        // once; a second call makes AsyncTask throw IllegalStateException.
        task.execute(params);
    }
}
