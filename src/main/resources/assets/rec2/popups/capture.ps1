# "A screenshot was saved": the path where it went.
$form = New-Popup (T "TITLE") 400 160
$path = [Environment]::GetFolderPath("MyPictures") + "\" + (T "FILE")
Add-Label $form ((T "SAVED") + "`n" + $path) 20 20 350 50 | Out-Null
Add-Button $form "OK" 290 80 { $form.Close() } | Out-Null
[System.Windows.Forms.Application]::Run($form)
