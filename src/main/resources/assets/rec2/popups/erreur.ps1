# System error: a yes/no question whose every answer is "too late".
$form = New-Popup (T "TITLE") 380 170
Add-Label $form (T "QUESTION") 20 20 330 50 | Out-Null
$late = { [System.Windows.Forms.MessageBox]::Show((T "TOO_LATE"), (T "TITLE")) | Out-Null; $form.Close() }
Add-Button $form "OK" 170 85 $late | Out-Null
Add-Button $form "X" 260 85 $late | Out-Null
[System.Windows.Forms.Application]::Run($form)
