/*
 * Sums task areas on the IO dispatcher, taking each task's taskSurfaceArea or its partfield's
 * area. calculate sums a given list and then compares its size with the number of tasks in the
 * productive database, summing the whole table only when the two differ. The two parameterless
 * suspend functions sum every stored task by one source or the other. Every path ends in
 * computeArea, which blocks and picks no thread itself.
 */
package de.garbenor.farmpilot.app.utils

import android.util.Log

import de.garbenor.farmpilot.app.enums.CustomerIdentification
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task
import de.garbenor.farmpilot.fieldmap.StopWatch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AreaCalculator {
    private val LOGTAG = AreaCalculator::class.simpleName

    /**
     * The counts and sums are set inside the IO block, and withContext suspends until that block
     * ends, so the result is built from the final values.
     */
    suspend fun calculate(tasks: List<Task>): AreaCalculatorResult {
        var filteredCount = 0
        var filteredArea = 0.0
        var overallCount = 0
        var overallArea = 0.0

        withContext(Dispatchers.IO) {
            val stopWatch = StopWatch("computing task list area")

            // isAnySZTaskset picks the area source: task surface area when true, partfield area
            // otherwise.
            filteredArea = computeArea(tasks, CustomerIdentification.isAnySZTaskset())
            filteredCount = tasks.size
            overallCount =
                DaoFactoryIsoXml.getInstanceProductive().extendedTaskDao.count.toInt()

            //improve performance: if filtered list is not full, trigger load of all tasks in db
            overallArea =
                if (filteredCount != overallCount)
                    // Equal counts are taken to mean the given list already holds every stored
                    // task, so 12 of 12 reuses filteredArea and 12 of 40 loads and sums all 40.
                    computeArea(
                        DaoFactoryIsoXml.getInstanceProductive().extendedTaskDao.allTasks,
                        CustomerIdentification.isAnySZTaskset()
                    )
                else
                    filteredArea

            stopWatch.stop("finished computing task list area")
        }

        return AreaCalculatorResult(
            filteredCount,
            filteredArea,
            overallCount,
            overallArea
        )
    }

    suspend fun calculateTaskSurfaceAreaSum() = withContext(Dispatchers.IO) {
        return@withContext computeArea(
            DaoFactoryIsoXml.getInstanceProductive().extendedTaskDao.allTasks,
            true
        )
    }

    suspend fun calculatePartfieldAreaSum() = withContext(Dispatchers.IO) {
        return@withContext computeArea(
            DaoFactoryIsoXml.getInstanceProductive().extendedTaskDao.allTasks,
            false
        )
    }

    /**
     * In surface mode, any exception while converting a task's taskSurfaceArea is logged and that
     * task adds nothing, so 1.5 plus one bad value gives 1.5. In partfield mode, a task without a
     * partfield adds 0.0. An empty list gives 0.0 in both modes.
     */
    fun computeArea(tasklist: List<Task>, useTaskSurfaceArea: Boolean): Double {
        var areaResult = 0.0

        if (useTaskSurfaceArea) {
            for (task in tasklist) {
                try {
                    areaResult += task.taskSurfaceArea.toDouble()
                } catch (e: Exception) {
                    Log.w(LOGTAG, "failed parse taskSurfaceArea to double")
                    e.printStackTrace()
                }
            }
        } else {
            areaResult = tasklist.map { it.partfield?.area ?: 0.0 }.sum()
        }

        return areaResult
    }

    /**
     * When the counts matched, overallArea equals filteredArea.
     */
    class AreaCalculatorResult(
        val filteredCount: Int,
        val filteredArea: Double,
        val overallCount: Int,
        val overallArea: Double
    )
}
