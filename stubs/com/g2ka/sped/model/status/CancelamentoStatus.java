// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.sped.model.status;

public enum CancelamentoStatus {
    CANCELAMENTO_AUTORIZADO, CANCELAMENTO_REJEITADO
}
