package com.evdevo.warehouseterminal

import androidx.activity.result.contract.ActivityResultContracts

/**
 * Asks the user for a text document to write the traffic log to. The input is the suggested file
 * name; the result is the chosen document's Uri, or null when the user backs out.
 */
class ExportLogFileContract : ActivityResultContracts.CreateDocument("text/plain")
