# "Your webcam is in use", bottom right, closing by itself after a while.
$form = New-Popup (T "TITLE") 320 110
$area = [System.Windows.Forms.Screen]::PrimaryScreen.WorkingArea
$form.StartPosition = "Manual"
$form.Location = New-Object System.Drawing.Point(($area.Right - 330), ($area.Bottom - 120))
Add-Label $form (T "TEXT") 15 15 280 40 | Out-Null
$close = New-Object System.Windows.Forms.Timer
$close.Interval = 8000
$close.Add_Tick({ $form.Close() })
$close.Start()
[System.Windows.Forms.Application]::Run($form)
