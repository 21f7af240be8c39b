/*
 * Marks a stored measure form as submitted once its send result arrives. The form is identified by
 * the numeric suffix of the result intent name. A generic broadcast then lets listeners reload.
 */
package de.garbenor.farmpilot.app.service.evaluation

import android.content.Intent
import android.util.Log

import de.garbenor.farmpilot.app.MyApplicationContext
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm

object MeasureFormEvaluator {
    private val LOGTAG = MeasureFormEvaluator::class.java.name

    @JvmStatic
    @Synchronized
    fun evaluate(resultIntentName: String) {
        try {
            // The first prefix match is removed and the rest parsed as the id. For example,
            // "farmpilot.measureform.sent.42" gives 42. A non-numeric rest throws, and the
            // exception is only logged.
            val id = Regex("farmpilot.measureform.sent.").replaceFirst(resultIntentName, "").toLong()
            val extendedMeasureFormDao = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao()
            val model = extendedMeasureFormDao.getMeasureFormById(id)
            // An unknown id changes nothing and sends no broadcast.
            if (model != null) {
                model.submittedStatus = MeasureForm.SubmittedStatusEnum.SUBMITTED.value
                extendedMeasureFormDao.update(model)

                // inform the android system about the updated model
                val i = Intent()
                // The broadcast action carries no form id.
                i.action = "farmpilot.measureform.sent."
                MyApplicationContext.getInstance().sendBroadcast(i)
            }
        } catch (e: Exception) {
            Log.e(LOGTAG, "failed to evaluate measure form sent:", e)
        }
    }
}
