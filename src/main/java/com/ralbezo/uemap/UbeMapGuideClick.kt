/*
 * Click handler for the guide dialog. After the dialog is dismissed, the interface-help tag
 * injects a script into the main activity's WebView that restarts the step-by-step tour. Only
 * after the script has been evaluated is the WebView made visible and fully opaque.
 */
package com.ralbezo.uemap

import android.view.View

internal class UbeMapGuideClick(private val ubeMap: ube_map) : (View) -> Unit {
    override fun invoke(bt: View) {
        ubeMap.main.ube_dialog?.dismiss()
        if (bt.tag == "關閉") { }
        else if (bt.tag == "介面說明") {
            // The script resets story_step to 0, highlights story[0] through focus_bubble, and
            // rebinds #ee's onclick so that each tap advances one step. Once the step passes the
            // last entry, it calls focus_bubble on story[0] with 10 and empty text, sends
            // hidden_full, stores done_guide as 1 and shows a toast. For example, with three story
            // entries the third tap takes that finishing branch.
            ubeMap.main.ube_webview?.evaluateJavascript(
                "\n" +
                        "                            (()=>{ \n" +
                        "                                // 重設故事步驟 \n" +
                        "                                story_step = 0 \n" +
                        "                                focus_bubble(story[0].x, story[0].y, story[0].ball, story[0].text)\n" +
                        "                                \n" +
                        "                                document.querySelector('#ee').onclick = () => {\n" +
                        "                                    story_step += 1\n" +
                        "                                    if (story_step > story.length - 1) {\n" +
                        "                                        focus_bubble(story[0].x, story[0].y, 10, \"\")\n" +
                        "                                        commend('hidden_full', '')\n" +
                        "                                        commend('set_kv_sys', {\"key\": \"done_guide\", \"value\": \"1\"})\n" +
                        "                                        commend('toast', {\"text\":\"完成介面介紹～點右上角問號分享行程試試吧。\"})\n" +
                        "                                        return\n" +
                        "                                    }\n" +
                        "                                    focus_bubble(story[story_step].x, story[story_step].y, story[story_step].ball, story[story_step].text)\n" +
                        "                                }\n" +
                        "                            })(); \n" +
                        "                            "
            ) {
                // These lines run in the evaluateJavascript result callback, so the WebView shows
                // only after the tour is set up. If ube_webview is null, nothing happens.
                ubeMap.main.ube_webview?.visibility = View.VISIBLE
                ubeMap.main.ube_webview?.alpha = 1.0f
            }
        }
    }
}
